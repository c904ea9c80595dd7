/*
 * Shows one post with its reply, boost and favourite actions above its replies, tying two view
 * models together. The post and the favourite and boost outcomes come from StatusDetailViewModel,
 * while writing a reply goes through TimelineViewModel, whose interaction state this screen also
 * watches. When that state reports a posted reply, the dialog closes, the shared state is reset
 * and the replies are fetched again, so the new reply appears in the list.
 */
package com.quarebex.myactivitypub.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.quarebex.myactivitypub.data.models.MediaAttachment
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.ui.components.EnhancedReplyDialog
import com.quarebex.myactivitypub.ui.viewmodel.InteractionState
import com.quarebex.myactivitypub.ui.viewmodel.StatusDetailUiState
import com.quarebex.myactivitypub.ui.viewmodel.StatusDetailViewModel
import com.quarebex.myactivitypub.ui.viewmodel.StatusInteractionState
import com.quarebex.myactivitypub.ui.viewmodel.TimelineViewModel

/** The post with its actions and its replies; a reply is posted through the shared TimelineViewModel. */
@Composable
fun StatusDetailScreen(
    viewModel: StatusDetailViewModel,
    timelineViewModel: TimelineViewModel,
    onBack: () -> Unit,
    onOpenStatus: (Status) -> Unit,
    onMediaClick: (MediaAttachment) -> Unit
) {
    val context = LocalContext.current
    val status by viewModel.currentStatus.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val interactionState by viewModel.interactionState.collectAsState()
    val replyState by timelineViewModel.interactionState.collectAsState()
    // Kept with remember rather than rememberSaveable, so an open dialog does not survive the
    // activity being recreated.
    var replying by remember { mutableStateOf(false) }

    // Runs each time the outcome changes: only an Error shows a toast, and both Error and Success
    // are handed to resetInteractionState once seen, while Idle and Processing pass through
    // untouched.
    LaunchedEffect(interactionState) {
        val state = interactionState
        if (state is StatusInteractionState.Error) Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
        if (state is StatusInteractionState.Error || state is StatusInteractionState.Success) viewModel.resetInteractionState()
    }
    LaunchedEffect(replyState) {
        // The dialog closes first, the shared timeline state is reset, and loadReplies refetches
        // so the new reply is listed; any other reply state, errors included, leaves the dialog
        // open.
        if (replyState is InteractionState.ReplyPosted) {
            replying = false
            timelineViewModel.resetInteractionState()
            viewModel.loadReplies()
        }
    }

    BackScaffold("Post", onBack) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                // The opened post gets an empty onClick, so tapping it does nothing; it is also
                // the only item given onFavorite and onBoost, so only it draws the actions row.
                StatusItem(
                    status = status,
                    onClick = {},
                    onMediaClick = onMediaClick,
                    onFavorite = viewModel::toggleFavorite,
                    onBoost = viewModel::toggleBoost,
                    onReply = { replying = true }
                )
                HorizontalDivider()
            }
            // Replies follow the post in the same list, so the post stays visible while they load
            // or fail; they get no action callbacks, so StatusItem draws no buttons for them.
            when (val state = uiState) {
                StatusDetailUiState.Loading -> item { LoadingBox() }
                is StatusDetailUiState.Error -> item { ErrorBox(state.message, viewModel::loadReplies) }
                is StatusDetailUiState.Success -> items(state.replies) { reply ->
                    StatusItem(status = reply, onClick = { onOpenStatus(reply) }, onMediaClick = onMediaClick)
                    HorizontalDivider()
                }
            }
        }
    }

    if (replying) {
        // isPosting follows the timeline model's Processing state, and the reply is sent with the
        // opened post's id as the post it answers.
        EnhancedReplyDialog(
            status = status,
            onDismiss = { replying = false },
            onReply = { content, spoilerText, visibility ->
                timelineViewModel.postReply(content, status.id, spoilerText, visibility)
            },
            isPosting = replyState is InteractionState.Processing
        )
    }
}
