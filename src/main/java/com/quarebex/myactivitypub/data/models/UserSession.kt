package com.quarebex.myactivitypub.data.models

/**
 * Instance host, bearer token and account; the account may be null.
 */
data class UserSession(
    val instance: String,
    val accessToken: String,
    val account: Account?
)
