/*
 * Pairs a typed, timestamped notification with its account; status defaults to null when absent.
 */
package com.quarebex.myactivitypub.data.models

import com.google.gson.annotations.SerializedName

data class Notification(
        val id: String,
        val type: String,
        @SerializedName("created_at") val createdAt: String,
        val account: Account,
        val status: Status? = null
)
