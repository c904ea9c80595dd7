/*
 * Models one post parsed by Gson; counts, flags and visibility default to zero, false and public
 * when absent.
 */
package com.quarebex.myactivitypub.data.models

import com.google.gson.annotations.SerializedName

/**
 * reblog nests another Status, so a boost carries the boosted post inside it, and mediaAttachments
 * defaults to an empty list.
 */
data class Status(
        val id: String,
        val content: String,
        @SerializedName("created_at") val createdAt: String,
        val account: Account,
        @SerializedName("media_attachments")
        val mediaAttachments: List<MediaAttachment> = emptyList(),
        @SerializedName("reblog")
        val reblog: Status? = null, // For boosts/reblogs
        @SerializedName("favourites_count") val favouritesCount: Int = 0,
        @SerializedName("reblogs_count") val reblogsCount: Int = 0,
        @SerializedName("replies_count") val repliesCount: Int = 0,
        val favourited: Boolean = false,
        val reblogged: Boolean = false,
        val url: String? = null,
        val visibility: String = "public"
)
