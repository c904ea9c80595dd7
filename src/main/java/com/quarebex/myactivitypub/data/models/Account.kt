package com.quarebex.myactivitypub.data.models

import com.google.gson.annotations.SerializedName

/**
 * Account fields Gson reads from JSON; display_name maps to displayName.
 */
data class Account(
    val id: String,
    val username: String,
    val acct: String,
    @SerializedName("display_name") val displayName: String
)
