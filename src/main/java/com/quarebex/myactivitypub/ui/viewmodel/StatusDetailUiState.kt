/*
 * Models the replies section of a status detail screen: loading, loaded replies, or an error
 * message.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import com.quarebex.myactivitypub.data.models.Status

sealed class StatusDetailUiState {
    object Loading : StatusDetailUiState()
    data class Success(val replies: List<Status>) : StatusDetailUiState()
    data class Error(val message: String) : StatusDetailUiState()
}
