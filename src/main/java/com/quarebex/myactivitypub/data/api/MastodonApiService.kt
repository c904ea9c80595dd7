/*
 * Declares the instance's REST endpoints for Retrofit: app registration and token exchange for
 * OAuth, then account, timelines, favourite and boost actions, posting, notifications and thread
 * context. Every call is a suspend function returning the raw Response, so HTTP status and body
 * are left to the caller. create builds one service per instance, with a bearer token added to
 * every request when given; without one, only the endpoints that need no sign-in can work.
 */
package com.quarebex.myactivitypub.data.api

import com.quarebex.myactivitypub.data.models.Account
import com.quarebex.myactivitypub.data.models.AppRegistration
import com.quarebex.myactivitypub.data.models.Notification
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.data.models.StatusContext
import com.quarebex.myactivitypub.data.models.TokenResponse
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MastodonApiService {

    /**
     * Form-encoded POST that registers a client on the instance and returns its client id and
     * secret.
     */
    @FormUrlEncoded
    @POST("api/v1/apps")
    suspend fun registerApp(
        @Field("client_name") clientName: String,
        @Field("redirect_uris") redirectUris: String,
        @Field("scopes") scopes: String,
        @Field("website") website: String
    ): Response<AppRegistration>

    /**
     * Swaps the code from the redirect for an access token; the client credentials come from
     * registerApp.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun obtainToken(
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("grant_type") grantType: String,
        @Field("code") code: String,
        @Field("scope") scopes: String
    ): Response<TokenResponse>

    /**
     * Needs the bearer token; it returns the signed-in account.
     */
    @GET("api/v1/accounts/verify_credentials")
    suspend fun verifyCredentials(): Response<Account>

    @GET("api/v1/timelines/public")
    suspend fun getPublicTimeline(
        @Query("limit") limit: Int,
        @Query("local") local: Boolean,
        @Query("max_id") maxId: String?,
        @Query("since_id") sinceId: String?
    ): Response<List<Status>>

    /**
     * Same paging cursors as the public timeline, but for the accounts the user follows.
     */
    @GET("api/v1/timelines/home")
    suspend fun getHomeTimeline(
        @Query("limit") limit: Int,
        @Query("max_id") maxId: String?,
        @Query("since_id") sinceId: String?
    ): Response<List<Status>>

    /**
     * Retrofit URL-encodes the tag as a path segment; a null maxId is left out.
     */
    @GET("api/v1/timelines/tag/{hashtag}")
    suspend fun getHashtagTimeline(
        @Path("hashtag") hashtag: String,
        @Query("max_id") maxId: String?,
        @Query("limit") limit: Int
    ): Response<List<Status>>

    /**
     * These four actions are bodiless POSTs; each returns the status after the change.
     */
    @POST("api/v1/statuses/{id}/favourite")
    suspend fun favouriteStatus(@Path("id") id: String): Response<Status>

    @POST("api/v1/statuses/{id}/unfavourite")
    suspend fun unfavouriteStatus(@Path("id") id: String): Response<Status>

    @POST("api/v1/statuses/{id}/reblog")
    suspend fun reblogStatus(@Path("id") id: String): Response<Status>

    @POST("api/v1/statuses/{id}/unreblog")
    suspend fun unreblogStatus(@Path("id") id: String): Response<Status>

    @FormUrlEncoded
    @POST("api/v1/statuses")
    suspend fun postStatus(
        @Field("status") status: String,
        @Field("in_reply_to_id") inReplyToId: String?,
        @Field("spoiler_text") spoilerText: String?,
        @Field("visibility") visibility: String?
    ): Response<Status>

    /**
     * Sends no paging parameters, so it gets the server's default first page.
     */
    @GET("api/v1/notifications")
    suspend fun getNotifications(): Response<List<Notification>>

    /**
     * Returns the statuses around one status in its thread.
     */
    @GET("api/v1/statuses/{id}/context")
    suspend fun getStatusContext(@Path("id") id: String): Response<StatusContext>

    companion object {
        /** Builds the service for https://<instance>/, sending the bearer token when one is given. */
        fun create(instance: String, accessToken: String? = null): MastodonApiService {
            // BASIC logging records request and response lines, without headers or bodies.
            val client = OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            if (accessToken != null) {
                // Runs on every request, so each call sends the same token.
                client.addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().addHeader("Authorization", "Bearer $accessToken").build())
                }
            }
            // The instance must be a bare host. Retrofit needs the base URL to end in a slash, and
            // the paths above have no leading slash, so they resolve beneath it.
            return Retrofit.Builder()
                .baseUrl("https://$instance/")
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MastodonApiService::class.java)
        }
    }
}
