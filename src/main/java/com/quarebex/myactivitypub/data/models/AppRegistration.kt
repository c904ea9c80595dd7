package com.quarebex.myactivitypub.data.models

import com.google.gson.annotations.SerializedName

/**
 * Client credentials from app registration, read from snake_case JSON keys.
 */
data class AppRegistration(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_secret") val clientSecret: String
)
