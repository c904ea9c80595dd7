package com.quarebex.myactivitypub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.data.repository.MastodonRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for managing timeline state and interactions.
 *
 * - Operations: Loading timelines, refreshing, interactions (favorite, boost, reply)
 *
 * Architecture: ViewModel with StateFlow - UI observes StateFlow
 * Threading: ViewModelScope for coroutines
 */
class TimelineViewModel(
    private val repository: MastodonRepository
) : ViewModel() {

    // UI state
    private val _uiState = MutableStateFlow<TimelineUiState>(TimelineUiState.Loading)
    val uiState: StateFlow<TimelineUiState> = _uiState.asStateFlow()

    // Current timeline type (public or home)
    private val _timelineType = MutableStateFlow(TimelineType.PUBLIC)
    val timelineType: StateFlow<TimelineType> = _timelineType.asStateFlow()

    // Interaction state for posting actions
    private val _interactionState = MutableStateFlow<InteractionState>(InteractionState.Idle)
    val interactionState: StateFlow<InteractionState> = _interactionState.asStateFlow()
    
    // Loading more state for pagination
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    // Refresh state for manual refresh
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Current statuses list for pagination
    private var currentStatuses = mutableListOf<Status>()
    
    // Auto-refresh job
    private var autoRefreshJob: Job? = null

    // Loads in flight, cancelled when the list they would change is dropped
    private var loadJob: Job? = null
    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null

    /**
     * The first timeline load starts before the poll loop. The first poll comes 30 seconds later
     * and returns early while nothing has loaded yet.
     */
    init {
        loadTimeline()
        startAutoRefresh()
    }
    
    override fun onCleared() {
        super.onCleared()
        // The delay in the poll loop is cancellable, so cancelling here ends the loop at its
        // current wait.
        autoRefreshJob?.cancel()
    }

    /**
     * Switch between public and home timeline
     */
    fun switchTimeline(type: TimelineType) {
        _timelineType.value = type
        // The list is emptied right away, so loadMore and the poll return early until the new
        // timeline's first page arrives.
        currentStatuses.clear()
        loadTimeline()
        startAutoRefresh() // Restart auto-refresh for new timeline
    }

    /**
     * Load timeline based on current type
     */
    fun loadTimeline() {
        // A load, refresh or page still in flight belongs to the list dropped here, so it is
        // cancelled and cannot add to the new one.
        listOf(loadJob, refreshJob, loadMoreJob).forEach { it?.cancel() }
        _isRefreshing.value = false
        _isLoadingMore.value = false
        loadJob = viewModelScope.launch {
            // The full reload shows Loading and drops the old list. Refresh instead keeps the old
            // list shown.
            _uiState.value = TimelineUiState.Loading
            currentStatuses.clear()

            val result = when (_timelineType.value) {
                TimelineType.PUBLIC -> repository.getPublicTimeline()
                TimelineType.HOME -> repository.getHomeTimeline()
            }

            result.fold(
                onSuccess = { statuses ->
                    currentStatuses.addAll(statuses)
                    _uiState.value = TimelineUiState.Success(currentStatuses.toList())
                },
                onFailure = { error ->
                    _uiState.value = TimelineUiState.Error(error.message ?: "Unknown error occurred")
                }
            )
        }
    }

    /**
     * Refresh timeline
     */
    fun refresh() {
        refreshJob = viewModelScope.launch {
            _isRefreshing.value = true
            val result = when (_timelineType.value) {
                TimelineType.PUBLIC -> repository.getPublicTimeline()
                TimelineType.HOME -> repository.getHomeTimeline()
            }

            // The list is replaced only on success. On failure it is kept, but the screen switches
            // to Error.
            result.fold(
                onSuccess = { statuses ->
                    currentStatuses.clear()
                    currentStatuses.addAll(statuses)
                    _uiState.value = TimelineUiState.Success(currentStatuses.toList())
                },
                onFailure = { error ->
                    _uiState.value = TimelineUiState.Error(error.message ?: "Unknown error occurred")
                }
            )
            // This is reached after both outcomes, so the refreshing flag is always cleared.
            _isRefreshing.value = false
        }
    }
    
    /**
     * Start auto-refresh for the timeline (check for new toots every 30 seconds)
     */
    private fun startAutoRefresh() {
        // Any earlier loop is cancelled first, so only one poll loop runs per ViewModel.
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                // The wait comes before the check, so each check follows a full 30-second pause.
                delay(30000) // 30 seconds
                checkForNewStatuses()
            }
        }
    }
    
    /**
     * Check for new statuses and prepend them to the list
     */
    private suspend fun checkForNewStatuses() {
        // Skip while loading or when there is nothing loaded yet
        if (_isRefreshing.value || _isLoadingMore.value || currentStatuses.isEmpty()) return
        
        // Get the first status ID to fetch newer statuses
        val sinceId = currentStatuses.firstOrNull()?.id
        
        // The first item is the newest, so sinceId asks only for statuses newer than what is
        // shown. At most 20 are fetched per check.
        val result = when (_timelineType.value) {
            TimelineType.PUBLIC -> repository.getPublicTimeline(
                limit = 20,
                local = false,
                maxId = null,
                sinceId = sinceId
            )
            TimelineType.HOME -> repository.getHomeTimeline(
                limit = 20,
                maxId = null,
                sinceId = sinceId
            )
        }
        
        result.fold(
            onSuccess = { newStatuses ->
                if (newStatuses.isNotEmpty()) {
                    // Prepend new statuses to the list
                    currentStatuses.addAll(0, newStatuses)
                    // Nothing is emitted when no new statuses arrive, so an unchanged timeline
                    // does not re-emit.
                    _uiState.value = TimelineUiState.Success(currentStatuses.toList())
                }
            },
            onFailure = { /* Auto-refresh failures are ignored */ }
        )
    }

    /**
     * Load more statuses (pagination)
     */
    fun loadMore() {
        // This returns while a page is loading or when nothing is loaded, because maxId needs the
        // oldest loaded id.
        if (_isLoadingMore.value || currentStatuses.isEmpty()) return

        loadMoreJob = viewModelScope.launch {
            _isLoadingMore.value = true
            // The last item is the oldest, so the next page continues below it.
            val lastId = currentStatuses.lastOrNull()?.id

            val result = when (_timelineType.value) {
                TimelineType.PUBLIC -> repository.getPublicTimeline(maxId = lastId)
                TimelineType.HOME -> repository.getHomeTimeline(maxId = lastId)
            }

            result.fold(
                onSuccess = { statuses ->
                    if (statuses.isNotEmpty()) {
                        // New items are appended at the end. An empty page leaves the state
                        // unchanged, and a failure only clears the flag.
                        currentStatuses.addAll(statuses)
                        _uiState.value = TimelineUiState.Success(currentStatuses.toList())
                    }
                    _isLoadingMore.value = false
                },
                onFailure = {
                    _isLoadingMore.value = false
                }
            )
        }
    }

    /**
     * Toggle favorite status
     */
    fun toggleFavorite(status: Status) {
        viewModelScope.launch {
            // There is one shared interaction state, so a later action replaces the state of an
            // earlier one.
            _interactionState.value = InteractionState.Processing(status.id)
            
            // The direction comes from the passed status's flag, not from the copy held in the
            // list.
            val result = if (status.favourited) {
                repository.unfavoriteStatus(status.id)
            } else {
                repository.favoriteStatus(status.id)
            }
            
            result.fold(
                onSuccess = { updatedStatus ->
                    // Update the status in the current list
                    updateStatusInTimeline(updatedStatus)
                    _interactionState.value = InteractionState.Success
                },
                onFailure = { error ->
                    _interactionState.value = InteractionState.Error(
                        error.message ?: "Failed to favorite"
                    )
                }
            )
        }
    }

    /**
     * Toggle boost status
     */
    fun toggleBoost(status: Status) {
        viewModelScope.launch {
            _interactionState.value = InteractionState.Processing(status.id)
            
            val result = if (status.reblogged) {
                repository.unboostStatus(status.id)
            } else {
                repository.boostStatus(status.id)
            }
            
            result.fold(
                onSuccess = { updatedStatus ->
                    // Update the status in the current list
                    updateStatusInTimeline(updatedStatus)
                    _interactionState.value = InteractionState.Success
                },
                onFailure = { error ->
                    _interactionState.value = InteractionState.Error(
                        error.message ?: "Failed to boost"
                    )
                }
            )
        }
    }

    /**
     * Post a reply to a status
     */
    fun postReply(content: String, inReplyToId: String, spoilerText: String? = null, visibility: String? = null) {
        viewModelScope.launch {
            _interactionState.value = InteractionState.Processing(inReplyToId)
            
            val result = repository.postStatus(
                content = content,
                inReplyToId = inReplyToId,
                spoilerText = spoilerText,
                visibility = visibility
            )
            
            // The posted reply is not added to the timeline. Only ReplyPosted is emitted.
            result.fold(
                onSuccess = {
                    _interactionState.value = InteractionState.ReplyPosted
                },
                onFailure = { error ->
                    _interactionState.value = InteractionState.Error(
                        error.message ?: "Failed to post reply"
                    )
                }
            )
        }
    }

    /**
     * Helper function to update a status in the timeline list
     */
    private fun updateStatusInTimeline(updatedStatus: Status) {
        val index = currentStatuses.indexOfFirst { it.id == updatedStatus.id }
        // An id not in the list, for example after a timeline switch, leaves the list and state
        // unchanged.
        if (index != -1) {
            currentStatuses[index] = updatedStatus
            _uiState.value = TimelineUiState.Success(currentStatuses.toList())
        }
    }

    /**
     * Update a specific status in the timeline (public for external calls from UI)
     */
    fun updateStatus(updatedStatus: Status) {
        updateStatusInTimeline(updatedStatus)
    }

    /**
     * Reset interaction state
     */
    fun resetInteractionState() {
        _interactionState.value = InteractionState.Idle
    }
}
