/*
 * A timeline is loading, loaded with its statuses in list order, or failed with a message.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import com.quarebex.myactivitypub.data.models.Status

sealed class TimelineUiState {
    object Loading : TimelineUiState()
    data class Success(val statuses: List<Status>) : TimelineUiState()
    data class Error(val message: String) : TimelineUiState()
}
