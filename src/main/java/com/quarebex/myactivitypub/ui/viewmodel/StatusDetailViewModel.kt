/*
 * Shows one status with its replies and lets the user favorite or boost it. Replies start loading
 * when the view model is created and are published through uiState. currentStatus starts as the
 * passed status and is replaced by whatever the repository returns after each toggle.
 * interactionState tracks toggles on its own, moving through Processing to Success or Error, and
 * stays there until resetInteractionState sets it back to Idle.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.data.repository.MastodonRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StatusDetailViewModel(
    private val repository: MastodonRepository,
    private val initialStatus: Status
) : ViewModel() {

    private val _uiState = MutableStateFlow<StatusDetailUiState>(StatusDetailUiState.Loading)
    val uiState: StateFlow<StatusDetailUiState> = _uiState.asStateFlow()

    private val _currentStatus = MutableStateFlow(initialStatus)
    val currentStatus: StateFlow<Status> = _currentStatus.asStateFlow()

    private val _interactionState = MutableStateFlow<StatusInteractionState>(StatusInteractionState.Idle)
    val interactionState: StateFlow<StatusInteractionState> = _interactionState.asStateFlow()

    init {
        loadReplies()
    }

    fun loadReplies() {
        viewModelScope.launch {
            _uiState.value = StatusDetailUiState.Loading
            // Replies are always fetched for the initial status id, and only the context's
            // descendants are kept, so ancestors are dropped.
            repository.getStatusContext(initialStatus.id)
                .onSuccess { context ->
                    _uiState.value = StatusDetailUiState.Success(context.descendants)
                }
                .onFailure { error ->
                    _uiState.value = StatusDetailUiState.Error(error.message ?: "Failed to load replies")
                }
        }
    }

    fun toggleFavorite() {
        viewModelScope.launch {
            _interactionState.value = StatusInteractionState.Processing(_currentStatus.value.id)
            // The current favourited flag picks the call: true sends an unfavorite, false sends a
            // favorite.
            val result = if (_currentStatus.value.favourited) {
                repository.unfavoriteStatus(_currentStatus.value.id)
            } else {
                repository.favoriteStatus(_currentStatus.value.id)
            }
            result.onSuccess { updatedStatus ->
                _currentStatus.value = updatedStatus
                _interactionState.value = StatusInteractionState.Success
            }.onFailure { error ->
                _interactionState.value = StatusInteractionState.Error(error.message ?: "Failed to favorite")
            }
        }
    }

    fun toggleBoost() {
        viewModelScope.launch {
            _interactionState.value = StatusInteractionState.Processing(_currentStatus.value.id)
            // Same pattern as favoriting, but keyed on the reblogged flag.
            val result = if (_currentStatus.value.reblogged) {
                repository.unboostStatus(_currentStatus.value.id)
            } else {
                repository.boostStatus(_currentStatus.value.id)
            }
            result.onSuccess { updatedStatus ->
                _currentStatus.value = updatedStatus
                _interactionState.value = StatusInteractionState.Success
            }.onFailure { error ->
                _interactionState.value = StatusInteractionState.Error(error.message ?: "Failed to boost")
            }
        }
    }

    /**
     * Only this method returns interactionState to Idle; the toggles leave it at Success or Error.
     */
    fun resetInteractionState() {
        _interactionState.value = StatusInteractionState.Idle
    }
}
