/*
 * Describes the hashtag timeline screen as exactly one of loading, a loaded list of statuses, or
 * an error message.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import com.quarebex.myactivitypub.data.models.Status

/**
 * UI State for hashtag timeline
 */
sealed class HashtagTimelineUiState {
    object Loading : HashtagTimelineUiState()
    data class Success(
        val statuses: List<Status>,
        val hasMore: Boolean = false
    ) : HashtagTimelineUiState()
    data class Error(val message: String) : HashtagTimelineUiState()
}
