/*
 * Turns each API call into a Result, so callers branch on success or failure without try/catch.
 * Every public method hands one endpoint call to call, which gives the body on success and an
 * exception otherwise. Page size defaults to 20, and cursors default to null, which leaves them
 * out of the request. Boosting unwraps the server's wrapper status before returning it.
 */
package com.quarebex.myactivitypub.data.repository

import com.quarebex.myactivitypub.data.api.MastodonApiService
import com.quarebex.myactivitypub.data.models.Notification
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.data.models.StatusContext
import kotlinx.coroutines.CancellationException
import retrofit2.Response

class MastodonRepository(private val api: MastodonApiService) {

    /** A 2xx answer with a body succeeds; any other answer fails naming its HTTP code. A cancelled call stays cancelled. */
    private suspend fun <T> call(request: suspend () -> Response<T>): Result<T> = try {
        // The request runs inside the try, so network and parse exceptions become failures as
        // well.
        val response = request()
        val body = response.body()
        // A 2xx with no body still fails, so a 204 gives "HTTP 204"; a 404 gives "HTTP 404".
        if (response.isSuccessful && body != null) Result.success(body)
        else Result.failure(Exception("HTTP ${response.code()}"))
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this catch the next one would turn
        // cancellation into an ordinary failure.
        throw e
    } catch (e: Exception) {
        // Any other exception, such as an I/O error, comes back as the Result's failure.
        Result.failure(e)
    }

    /**
     * With the defaults, this asks for the latest 20 statuses from the whole federated timeline.
     */
    suspend fun getPublicTimeline(limit: Int = 20, local: Boolean = false, maxId: String? = null, sinceId: String? = null): Result<List<Status>> =
        call { api.getPublicTimeline(limit, local, maxId, sinceId) }

    suspend fun getHomeTimeline(limit: Int = 20, maxId: String? = null, sinceId: String? = null): Result<List<Status>> =
        call { api.getHomeTimeline(limit, maxId, sinceId) }

    suspend fun getHashtagTimeline(hashtag: String, maxId: String? = null, limit: Int = 20): Result<List<Status>> =
        call { api.getHashtagTimeline(hashtag, maxId, limit) }

    suspend fun favoriteStatus(id: String): Result<Status> = call { api.favouriteStatus(id) }

    suspend fun unfavoriteStatus(id: String): Result<Status> = call { api.unfavouriteStatus(id) }

    /** The server wraps the boosted status in a new one; the original is handed back so callers find it by id. */
    suspend fun boostStatus(id: String): Result<Status> = call { api.reblogStatus(id) }.map { it.reblog ?: it }

    /**
     * The result is not unwrapped here; the server's reply is returned as it is.
     */
    suspend fun unboostStatus(id: String): Result<Status> = call { api.unreblogStatus(id) }

    suspend fun postStatus(content: String, inReplyToId: String? = null, spoilerText: String? = null, visibility: String? = null): Result<Status> =
        call { api.postStatus(content, inReplyToId, spoilerText, visibility) }

    suspend fun getNotifications(): Result<List<Notification>> = call { api.getNotifications() }

    suspend fun getStatusContext(id: String): Result<StatusContext> = call { api.getStatusContext(id) }
}
