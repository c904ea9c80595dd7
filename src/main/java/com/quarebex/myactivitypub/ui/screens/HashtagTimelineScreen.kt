/*
 * Shows the statuses for one hashtag under a back bar titled with the tag. It renders the view
 * model's state: a spinner while loading, an error box whose retry reloads, or the shared status
 * list. Favourite and boost go to the hashtag view model by status id. Opening, replying and media
 * go back to the caller. Load-more is offered only while the state says more pages exist.
 */
package com.quarebex.myactivitypub.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.quarebex.myactivitypub.data.models.MediaAttachment
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.ui.viewmodel.HashtagTimelineUiState
import com.quarebex.myactivitypub.ui.viewmodel.HashtagTimelineViewModel

@Composable
fun HashtagTimelineScreen(
    viewModel: HashtagTimelineViewModel,
    hashtag: String,
    onBack: () -> Unit,
    onOpenStatus: (Status) -> Unit,
    onReply: (Status) -> Unit,
    onMediaClick: (MediaAttachment) -> Unit
) {
    // Recomposes each time the view model's state changes.
    val uiState by viewModel.uiState.collectAsState()
    BackScaffold("#$hashtag", onBack) {
        when (val state = uiState) {
            // Loading shows a spinner, Error's retry calls loadHashtagTimeline again, and Success
            // passes null for onLoadMore when hasMore is false.
            HashtagTimelineUiState.Loading -> LoadingBox()
            is HashtagTimelineUiState.Error -> ErrorBox(state.message, viewModel::loadHashtagTimeline)
            is HashtagTimelineUiState.Success -> StatusList(
                statuses = state.statuses,
                onOpenStatus = onOpenStatus,
                onMediaClick = onMediaClick,
                onFavorite = { viewModel.toggleFavorite(it.id) },
                onBoost = { viewModel.toggleBoost(it.id) },
                onReply = onReply,
                onLoadMore = if (state.hasMore) viewModel::loadMore else null
            )
        }
    }
}
