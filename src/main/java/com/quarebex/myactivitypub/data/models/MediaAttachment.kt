/*
 * Describes one media item: url is required, while preview, remote URL and description may be
 * null.
 */
package com.quarebex.myactivitypub.data.models

import com.google.gson.annotations.SerializedName

data class MediaAttachment(
    val id: String,
    val type: String,
    val url: String,
    @SerializedName("preview_url") val previewUrl: String? = null,
    val description: String? = null,
    @SerializedName("remote_url") val remoteUrl: String? = null
)
