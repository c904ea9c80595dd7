package com.quarebex.myactivitypub.data.models

import com.google.gson.annotations.SerializedName

/**
 * Only the access token is read from the token endpoint's reply.
 */
data class TokenResponse(
    @SerializedName("access_token") val accessToken: String
)
