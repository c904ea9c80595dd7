/*
 * Runs an OAuth login against a Mastodon-style server and keeps its state in the app's preferences
 * DataStore. registerApp stores the instance host, client id and client secret.
 * getAuthorizationUrl builds the browser URL from the stored client id, and obtainToken trades the
 * returned code for an access token, which it stores too. userSession watches the store, and
 * whenever both host and token are present it builds its own authorized client and fetches the
 * account. The calls must run in that order, because each one reads what the one before it stored,
 * and logout clears all four keys.
 */
package com.quarebex.myactivitypub.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quarebex.myactivitypub.data.dataStore
import com.quarebex.myactivitypub.data.api.MastodonApiService
import com.quarebex.myactivitypub.data.models.AppRegistration
import com.quarebex.myactivitypub.data.models.TokenResponse
import com.quarebex.myactivitypub.data.models.UserSession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * createApiService is called with the bare instance host by registerApp and obtainToken, while
 * userSession builds a separate token-carrying client.
 */
class AuthRepository(private val context: Context, private val createApiService: (String) -> MastodonApiService) {

    /**
     * Runs on every DataStore emission, so each preference write made while host and token are
     * both stored repeats the account request. It emits null unless both keys exist.
     */
    val userSession: Flow<UserSession?> = context.dataStore.data.map { prefs ->
        val inst = prefs[KEY_INSTANCE]
        val token = prefs[KEY_ACCESS_TOKEN]

        if (inst != null && token != null) {
            // Load account information if we have instance and token
            try {
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                }

                // Adds the stored token as a bearer header to every request sent through this
                // client.
                val authInterceptor = Interceptor { chain ->
                    val request = chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer $token")
                        .build()
                    chain.proceed(request)
                }

                // Application interceptors run in the order added, so the logger sees each request
                // before the Authorization header is attached.
                val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(authInterceptor)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl("https://$inst/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                val apiService = retrofit.create(MastodonApiService::class.java)

                // Fetch account information
                val accountResponse = apiService.verifyCredentials()
                // A non-2xx status or an empty body still yields a session, with a null account,
                // so the stored login survives a failed account fetch.
                if (accountResponse.isSuccessful && accountResponse.body() != null) {
                    val account = accountResponse.body()
                    println("AuthRepository: Account loaded: @${account?.username}")
                    UserSession(inst, token, accountResponse.body())
                } else {
                    println("AuthRepository: Failed to load account: ${accountResponse.code()}")
                    UserSession(inst, token, null)
                }
            } catch (e: Exception) {
                println("AuthRepository: Error loading account: ${e.message}")
                e.printStackTrace()
                // Network and parsing exceptions also keep the session and drop only the account.
                UserSession(inst, token, null)
            }
        } else {
            null
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Wraps every outcome in a Result instead of throwing, and it writes nothing unless the server
     * returns a 2xx status with a body.
     */
    suspend fun registerApp(instance: String): Result<AppRegistration> = withContext(Dispatchers.IO) {
        try {
            val api = createApiService(instance)
            val response = api.registerApp(
                clientName = "My ActivityPub",
                redirectUris = REDIRECT_URI,
                scopes = SCOPES,
                website = "https://github.com/yourusername/myactivitypub"
            )

            if (response.isSuccessful && response.body() != null) {
                val app = response.body()!!
                // Writes the host, client id and secret in one edit, so obtainToken never finds
                // only part of the registration. The access token is left untouched.
                context.dataStore.edit { prefs ->
                    prefs[KEY_INSTANCE] = instance
                    prefs[KEY_CLIENT_ID] = app.clientId
                    prefs[KEY_CLIENT_SECRET] = app.clientSecret
                }
                Result.success(app)
            } else {
                Result.failure(Exception("Failed to register app: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The host comes from the caller, not the store, and the client id falls back to an empty
     * string if registerApp has not succeeded.
     */
    suspend fun getAuthorizationUrl(instance: String): String {
        val prefs = context.dataStore.data.first()
        val clientId = prefs[KEY_CLIENT_ID] ?: ""
        return "https://$instance/oauth/authorize?client_id=$clientId&scope=$SCOPES&redirect_uri=$REDIRECT_URI&response_type=code"
    }

    /**
     * Each missing key makes it return early with its own failure message, so it only proceeds
     * after a successful registerApp.
     */
    suspend fun obtainToken(code: String): Result<TokenResponse> = withContext(Dispatchers.IO) {
        try {
            val prefs = context.dataStore.data.first()
            val instance = prefs[KEY_INSTANCE] ?: return@withContext Result.failure(Exception("No instance configured"))
            val clientId = prefs[KEY_CLIENT_ID] ?: return@withContext Result.failure(Exception("No client ID"))
            val clientSecret = prefs[KEY_CLIENT_SECRET] ?: return@withContext Result.failure(Exception("No client secret"))

            println("AuthRepository: Obtaining token for instance: $instance")

            val api = createApiService(instance)
            val response = api.obtainToken(
                clientId = clientId,
                clientSecret = clientSecret,
                redirectUri = REDIRECT_URI,
                grantType = "authorization_code",
                code = code,
                scopes = SCOPES
            )

            if (response.isSuccessful && response.body() != null) {
                val tokenResponse = response.body()!!
                println("AuthRepository: Token obtained successfully")
                // Storing the token makes userSession emit again, this time with a session and a
                // freshly fetched account.
                context.dataStore.edit { prefs ->
                    prefs[KEY_ACCESS_TOKEN] = tokenResponse.accessToken
                }
                println("AuthRepository: Token saved to DataStore")
                Result.success(tokenResponse)
            } else {
                println("AuthRepository: Failed to obtain token: ${response.code()}")
                Result.failure(Exception("Failed to obtain token: ${response.code()}"))
            }
        } catch (e: Exception) {
            println("AuthRepository: Exception obtaining token: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Uses whatever service the caller passes in, and pairs the response with the stored host and
     * token, which become empty strings when absent.
     */
    suspend fun verifyCredentials(api: MastodonApiService): Result<UserSession> = withContext(Dispatchers.IO) {
        try {
            val response = api.verifyCredentials()
            val prefs = context.dataStore.data.first()
            val instance = prefs[KEY_INSTANCE] ?: ""
            val token = prefs[KEY_ACCESS_TOKEN] ?: ""

            if (response.isSuccessful && response.body() != null) {
                Result.success(
                    UserSession(
                        instance = instance,
                        accessToken = token,
                        account = response.body()
                    )
                )
            } else {
                Result.failure(Exception("Failed to verify credentials"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Removing the client credentials as well means the next login must call registerApp again.
     * userSession then emits null.
     */
    suspend fun logout() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_ACCESS_TOKEN)
            prefs.remove(KEY_CLIENT_ID)
            prefs.remove(KEY_CLIENT_SECRET)
            prefs.remove(KEY_INSTANCE)
        }
    }

    companion object {
        /**
         * The same redirect value is sent at registration, in the authorization URL and in the
         * token exchange, so those requests agree on it.
         */
        const val REDIRECT_URI = "myactivitypub://oauth"
        const val SCOPES = "read write follow"

        /**
         * These strings are the keys on disk, and renaming one makes values saved under the old
         * name unreadable.
         */
        private val KEY_INSTANCE = stringPreferencesKey("instance")
        private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val KEY_CLIENT_ID = stringPreferencesKey("client_id")
        private val KEY_CLIENT_SECRET = stringPreferencesKey("client_secret")
    }
}
