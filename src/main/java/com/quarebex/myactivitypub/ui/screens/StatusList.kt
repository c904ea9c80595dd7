/*
 * Holds the building blocks the screens share: a single post row, a scrolling list of rows that
 * asks for more when its end is reached, and the loading, error and back-bar frames other screens
 * wrap their content in. StatusItem decides whether to draw action buttons from which callbacks it
 * receives. StatusList turns its per-status callbacks into the per-row lambdas StatusItem expects,
 * and it carries the test tag the activity tests use to scroll it.
 */
package com.quarebex.myactivitypub.ui.screens

import android.text.Html
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quarebex.myactivitypub.data.models.MediaAttachment
import com.quarebex.myactivitypub.data.models.Status

/** One post: author, text, media, and its actions when onFavorite and onBoost are given. */
@Composable
fun StatusItem(
    status: Status,
    onClick: () -> Unit,
    onMediaClick: (MediaAttachment) -> Unit,
    onFavorite: (() -> Unit)? = null,
    onBoost: (() -> Unit)? = null,
    onReply: (() -> Unit)? = null
) {
    // The whole card is one click target; the thumbnails and action buttons inside it have their
    // own clickables, which take the tap before the card does.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty display name falls back to the username, so an account with no display name
            // still shows a bold name.
            Text(
                text = status.account.displayName.ifEmpty { status.account.username },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "@${status.account.acct}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The post's HTML is reduced to plain text, so links and emphasis lose their styling and
        // only the characters remain.
        Text(
            text = Html.fromHtml(status.content, Html.FROM_HTML_MODE_COMPACT).toString(),
            style = MaterialTheme.typography.bodyMedium
        )
        // Thumbnails sit in one row, 96 dp each with 8 dp gaps. Each prefers the preview image and
        // falls back to the full url, and its content description, which tests use to find images,
        // is the description or else the media type.
        if (status.mediaAttachments.isNotEmpty()) {
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                status.mediaAttachments.forEach { media ->
                    AsyncImage(
                        model = media.previewUrl ?: media.url,
                        contentDescription = media.description ?: media.type,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(96.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { onMediaClick(media) }
                    )
                }
            }
        }
        // The actions row is drawn only when both onFavorite and onBoost are given, and the reply
        // button only when onReply is given as well; onReply alone draws nothing.
        if (onFavorite != null && onBoost != null) {
            Row {
                if (onReply != null) {
                    TextButton(onClick = onReply) {
                        Icon(Icons.Filled.Reply, contentDescription = "Reply")
                        Text(" ${status.repliesCount}")
                    }
                }
                // When the post is already boosted, the icon is tinted primary and described as
                // Unboost; the tests wait for that description to know the server's answer has
                // arrived.
                TextButton(onClick = onBoost) {
                    Icon(
                        Icons.Filled.Repeat,
                        contentDescription = if (status.reblogged) "Unboost" else "Boost",
                        tint = if (status.reblogged) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(" ${status.reblogsCount}")
                }
                // The star is filled and described as Unfavourite once the post is favourited. The
                // counts are read straight from the status, so they change only when a new status
                // arrives.
                TextButton(onClick = onFavorite) {
                    Icon(
                        if (status.favourited) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = if (status.favourited) "Unfavourite" else "Favourite"
                    )
                    Text(" ${status.favouritesCount}")
                }
            }
        }
    }
}

/** The posts with their actions; onLoadMore runs each time the end of a grown list is reached. */
@Composable
fun StatusList(
    statuses: List<Status>,
    onOpenStatus: (Status) -> Unit,
    onMediaClick: (MediaAttachment) -> Unit,
    onFavorite: (Status) -> Unit,
    onBoost: (Status) -> Unit,
    onReply: ((Status) -> Unit)? = null,
    onLoadMore: (() -> Unit)? = null,
    isLoadingMore: Boolean = false
) {
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("statuses")) {
        // Each row gets lambdas that close over its own status; onReply?.let yields null when no
        // reply handler is given, which hides every row's reply button.
        items(statuses) { status ->
            StatusItem(
                status = status,
                onClick = { onOpenStatus(status) },
                onMediaClick = onMediaClick,
                onFavorite = { onFavorite(status) },
                onBoost = { onBoost(status) },
                onReply = onReply?.let { { it(status) } }
            )
            HorizontalDivider()
        }
        // A footer item follows the rows only when onLoadMore is given.
        if (onLoadMore != null) {
            item {
                // Keyed on the list size, this effect runs when the footer is first composed, that
                // is when scrolling brings the end of the list into view, and again whenever the
                // size changes while the footer stays composed. For example, with 20 rows the
                // footer asks for more. If the list grows to 40 while the footer is still on
                // screen, it fires once more. A page that adds nothing leaves the size at 40 and
                // fires nothing until the footer leaves composition and re-enters it.
                LaunchedEffect(statuses.size) { onLoadMore() }
                // The footer shows a spinner only while the caller reports a load in progress;
                // otherwise it is empty.
                if (isLoadingMore) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            }
        }
    }
}

@Composable
fun LoadingBox() {
    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry) { Text("Retry") }
    }
}

/** A screen under a top bar whose arrow goes back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackScaffold(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The Scaffold's inner padding is applied around the content, so the content starts below the
    // top bar rather than underneath it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) { content() }
    }
}
