/*
 * Carries server metadata read from JSON by Gson; SerializedName maps snake_case keys, and every
 * field after version is optional or defaulted.
 */
package com.quarebex.myactivitypub.data.models

import com.google.gson.annotations.SerializedName

data class Instance(
    val uri: String,
    val title: String,
    val description: String,
    val version: String,
    val thumbnail: String? = null,
    @SerializedName("short_description") val shortDescription: String? = null,
    val email: String? = null,
    val languages: List<String> = emptyList(),
    @SerializedName("contact_account") val contactAccount: Account? = null
)
