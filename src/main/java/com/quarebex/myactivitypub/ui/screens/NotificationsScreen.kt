/*
 * Renders the notifications view model's state under a back bar. While loading it shows a spinner,
 * and on failure it shows the message with a retry that calls loadNotifications again. On success
 * it shows one row per notification: a bold header with the sender's acct and the notification
 * type and, when the notification carries a post, up to three lines of that post's text. Only rows
 * that carry a post respond to taps, and a tap hands that post to onOpenStatus.
 */
package com.quarebex.myactivitypub.ui.screens

import android.text.Html
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.ui.viewmodel.NotificationsUiState
import com.quarebex.myactivitypub.ui.viewmodel.NotificationsViewModel

/** Each notification's type, who it is from and the post it is about; tapping one opens that post. */
@Composable
fun NotificationsScreen(viewModel: NotificationsViewModel, onBack: () -> Unit, onOpenStatus: (Status) -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    BackScaffold("Notifications", onBack) {
        // Binding uiState to a local lets the smart casts to Error and Success hold, because a
        // delegated property cannot be smart-cast.
        when (val state = uiState) {
            NotificationsUiState.Loading -> LoadingBox()
            is NotificationsUiState.Error -> ErrorBox(state.message, viewModel::loadNotifications)
            is NotificationsUiState.Success -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(state.notifications) { notification ->
                    val status = notification.status
                    // A row whose notification has no post is disabled, so it shows no ripple and
                    // ignores taps; the ?.let inside the handler only repeats that null check.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(enabled = status != null) { status?.let(onOpenStatus) }
                            .padding(12.dp)
                    ) {
                        Text("@${notification.account.acct}: ${notification.type}", fontWeight = FontWeight.Bold)
                        if (status != null) {
                            // fromHtml turns the post's HTML into plain text, dropping tags and
                            // decoding entities, so <p>Hi <b>you</b></p> shows as Hi you.
                            Text(
                                text = Html.fromHtml(status.content, Html.FROM_HTML_MODE_COMPACT).toString(),
                                maxLines = 3,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
