/*
 * Loads notifications from the repository and exposes the result to the screen as a read-only
 * state flow. Creating the view model starts the first load. Each later call to loadNotifications
 * first resets the state to Loading, then replaces it with Success or Error once the repository
 * answers.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quarebex.myactivitypub.data.repository.MastodonRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationsViewModel(
    private val repository: MastodonRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<NotificationsUiState>(NotificationsUiState.Loading)
    val uiState: StateFlow<NotificationsUiState> = _uiState.asStateFlow()

    init {
        loadNotifications()
    }

    fun loadNotifications() {
        viewModelScope.launch {
            _uiState.value = NotificationsUiState.Loading

            repository.getNotifications()
                .onSuccess { notifications ->
                    _uiState.value = NotificationsUiState.Success(notifications)
                }
                .onFailure { error ->
                    _uiState.value = NotificationsUiState.Error(
                        error.message ?: "Unknown error occurred"
                    )
                }
        }
    }
}
