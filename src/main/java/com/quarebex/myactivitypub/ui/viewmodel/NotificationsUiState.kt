/*
 * Models the notifications screen as exactly one of loading, a loaded list, or an error message.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import com.quarebex.myactivitypub.data.models.Notification

sealed class NotificationsUiState {
    object Loading : NotificationsUiState()
    data class Success(val notifications: List<Notification>) : NotificationsUiState()
    data class Error(val message: String) : NotificationsUiState()
}
