/*
 * Builds the signed-in main screen. A top bar shows the account's acct and buttons for hashtag,
 * notifications and logging out, tabs select the timeline type, and a pull-to-refresh area shows
 * the current timeline. Each of the view model's flows for state, type, refreshing and
 * loading-more drives one part of the screen. Tab taps, pulls, retries, favourites, boosts and
 * paging all call back into the view model. Opening posts, replies, tags, media and notifications
 * is left to the caller.
 */
package com.quarebex.myactivitypub.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quarebex.myactivitypub.data.models.MediaAttachment
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.ui.viewmodel.TimelineType
import com.quarebex.myactivitypub.ui.viewmodel.TimelineUiState
import com.quarebex.myactivitypub.ui.viewmodel.TimelineViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineScreen(
    viewModel: TimelineViewModel,
    acct: String,
    onLogout: () -> Unit,
    onOpenTag: (String) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenStatus: (Status) -> Unit,
    onReply: (Status) -> Unit,
    onMediaClick: (MediaAttachment) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val timelineType by viewModel.timelineType.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    var askTag by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("@$acct") },
                actions = {
                    IconButton(onClick = { askTag = true }) { Icon(Icons.Filled.Tag, contentDescription = "Hashtag") }
                    IconButton(onClick = onOpenNotifications) {
                        Icon(Icons.Filled.Notifications, contentDescription = "Notifications")
                    }
                    IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Log out") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // The selected tab is the enum's ordinal, so the tabs must be built in
            // TimelineType.entries order, which makes PUBLIC tab 0 and HOME tab 1.
            TabRow(selectedTabIndex = timelineType.ordinal) {
                // Tab labels come from the enum names, lower-cased and then capitalised, so PUBLIC
                // reads Public, which is the text the tests click.
                TimelineType.entries.forEach { type ->
                    Tab(
                        selected = type == timelineType,
                        onClick = { viewModel.switchTimeline(type) },
                        text = { Text(type.name.lowercase().replaceFirstChar { it.uppercase() }) }
                    )
                }
            }
            // Pulling calls refresh, and the indicator follows the view model's isRefreshing flow
            // rather than the gesture itself.
            PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = viewModel::refresh) {
                when (val state = uiState) {
                    TimelineUiState.Loading -> LoadingBox()
                    is TimelineUiState.Error -> ErrorBox(state.message, viewModel::loadTimeline)
                    is TimelineUiState.Success -> StatusList(
                        statuses = state.statuses,
                        onOpenStatus = onOpenStatus,
                        onMediaClick = onMediaClick,
                        onFavorite = viewModel::toggleFavorite,
                        onBoost = viewModel::toggleBoost,
                        onReply = onReply,
                        onLoadMore = viewModel::loadMore,
                        isLoadingMore = isLoadingMore
                    )
                }
            }
        }
    }

    // Because tag is remembered inside this branch, it is forgotten when the dialog closes, so
    // each opening starts with an empty field.
    if (askTag) {
        var tag by remember { mutableStateOf("") }
        // Open trims spaces and one leading #, so " #fediverse " becomes fediverse; the dialog
        // closes before onOpenTag runs, and Open stays disabled while the field is blank.
        AlertDialog(
            onDismissRequest = { askTag = false },
            title = { Text("Hashtag") },
            text = { OutlinedTextField(value = tag, onValueChange = { tag = it }, label = { Text("Tag") }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        askTag = false
                        onOpenTag(tag.trim().removePrefix("#"))
                    },
                    enabled = tag.isNotBlank()
                ) { Text("Open") }
            }
        )
    }
}
