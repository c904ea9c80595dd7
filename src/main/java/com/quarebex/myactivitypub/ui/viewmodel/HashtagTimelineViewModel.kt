/*
 * Loads one hashtag's statuses through the repository into a single StateFlow that moves between
 * Loading, Success and Error. Later pages are appended, using the id of the last loaded status as
 * the cursor. Favourite and boost toggles swap one status for the copy the server returns. Every
 * method runs its work in viewModelScope, and paging and toggles act only while the state is
 * Success.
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

/**
 * ViewModel for hashtag timeline
 */
class HashtagTimelineViewModel(
    private val repository: MastodonRepository,
    private val hashtag: String
) : ViewModel() {

    private val _uiState = MutableStateFlow<HashtagTimelineUiState>(HashtagTimelineUiState.Loading)
    val uiState: StateFlow<HashtagTimelineUiState> = _uiState.asStateFlow()

    /**
     * Paging cursor: the id of the last status in the latest non-empty page. It is null before the
     * first result and when the first page is empty, and a failed load leaves it unchanged.
     */
    private var maxId: String? = null

    init {
        // The first fetch starts as soon as the ViewModel is built, so callers first see Loading
        // and then a result.
        loadHashtagTimeline()
    }

    fun loadHashtagTimeline() {
        viewModelScope.launch {
            // A reload drops the shown list and shows Loading until the repository answers.
            _uiState.value = HashtagTimelineUiState.Loading
            
            repository.getHashtagTimeline(hashtag)
                .onSuccess { statuses ->
                    maxId = statuses.lastOrNull()?.id
                    // hasMore is guessed from page size, so a page of 20 gives true and a page of
                    // 19 gives false.
                    _uiState.value = HashtagTimelineUiState.Success(
                        statuses = statuses,
                        hasMore = statuses.size >= 20
                    )
                }
                .onFailure { error ->
                    _uiState.value = HashtagTimelineUiState.Error(
                        error.message ?: "Failed to load hashtag timeline"
                    )
                }
        }
    }

    fun loadMore() {
        val currentState = _uiState.value
        // During Loading or Error nothing is fetched, because there is no list to append to.
        if (currentState !is HashtagTimelineUiState.Success) return

        viewModelScope.launch {
            // The call passes the cursor, so the request continues after the last status already
            // loaded.
            repository.getHashtagTimeline(hashtag, maxId = maxId)
                .onSuccess { moreStatuses ->
                    if (moreStatuses.isNotEmpty()) {
                        maxId = moreStatuses.lastOrNull()?.id
                        // The new page is appended to the list as it stood when loadMore was
                        // called.
                        _uiState.value = HashtagTimelineUiState.Success(
                            statuses = currentState.statuses + moreStatuses,
                            hasMore = moreStatuses.size >= 20
                        )
                    } else {
                        // An empty page marks the end: the list stays, hasMore becomes false, and
                        // maxId is kept.
                        _uiState.value = currentState.copy(hasMore = false)
                    }
                }
                .onFailure { error ->
                    println("Error loading more: ${error.message}")
                }
        }
    }

    fun toggleFavorite(statusId: String) {
        viewModelScope.launch {
            val currentState = _uiState.value
            if (currentState !is HashtagTimelineUiState.Success) return@launch

            // If the status is no longer in the list, no request is sent.
            val status = currentState.statuses.find { it.id == statusId } ?: return@launch

            // The current flag picks the call, so a favourited status is unfavourited and
            // otherwise favourited.
            val result = if (status.favourited) {
                repository.unfavoriteStatus(statusId)
            } else {
                repository.favoriteStatus(statusId)
            }

            result.onSuccess { updatedStatus ->
                // Read again, as a page or another toggle may have changed the list meanwhile
                val currentState = _uiState.value as? HashtagTimelineUiState.Success ?: return@onSuccess
                // Only the entry with the matching id is replaced, and order and hasMore are kept.
                val updatedStatuses = currentState.statuses.map {
                    if (it.id == statusId) updatedStatus else it
                }
                _uiState.value = HashtagTimelineUiState.Success(
                    statuses = updatedStatuses,
                    hasMore = currentState.hasMore
                )
            }
        }
    }

    fun toggleBoost(statusId: String) {
        viewModelScope.launch {
            val currentState = _uiState.value
            if (currentState !is HashtagTimelineUiState.Success) return@launch

            val status = currentState.statuses.find { it.id == statusId } ?: return@launch

            // The current reblogged flag picks unboost or boost.
            val result = if (status.reblogged) {
                repository.unboostStatus(statusId)
            } else {
                repository.boostStatus(statusId)
            }

            result.onSuccess { updatedStatus ->
                // Read again, as a page or another toggle may have changed the list meanwhile
                val currentState = _uiState.value as? HashtagTimelineUiState.Success ?: return@onSuccess
                // The server's copy replaces the matching entry in place, as in toggleFavorite.
                val updatedStatuses = currentState.statuses.map {
                    if (it.id == statusId) updatedStatus else it
                }
                _uiState.value = HashtagTimelineUiState.Success(
                    statuses = updatedStatuses,
                    hasMore = currentState.hasMore
                )
            }
        }
    }
}
