package com.quarebex.myactivitypub.data.models

/**
 * The statuses before and after one status in its thread.
 */
data class StatusContext(
    val ancestors: List<Status>,
    val descendants: List<Status>
)
