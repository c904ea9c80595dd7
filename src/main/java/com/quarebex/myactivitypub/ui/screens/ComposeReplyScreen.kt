/*
 * Builds a screen for replying to a status: it previews the status being answered, collects reply
 * text, an optional content warning, a visibility value, media and a poll, and on Post hands the
 * text, warning and visibility to onReply. All editable state lives in remember'd variables inside
 * ComposeReplyScreen. ComposeBottomBar holds no state and only calls lambdas that flip those
 * variables. The emoji and poll dialogs are composed ahead of the Scaffold, and only while their
 * flags are true. While isPosting is true, inputs are disabled and the Post label becomes a
 * spinner, and posting needs non-blank text of at most 500 characters.
 */
package com.quarebex.myactivitypub.ui.screens

import android.net.Uri
import android.text.Html
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.ui.components.EmojiPickerDialog
import com.quarebex.myactivitypub.ui.components.MediaPicker
import com.quarebex.myactivitypub.ui.components.PollCreatorDialog
import com.quarebex.myactivitypub.ui.components.PollData
import com.quarebex.myactivitypub.ui.components.PollPreviewCard

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeReplyScreen(
    status: Status,
    onBack: () -> Unit,
    onReply: (
        content: String,
        spoilerText: String?,
        visibility: String
    ) -> Unit,
    isPosting: Boolean = false
) {
    // replyText mirrors textFieldValue.text. Both the text field's onValueChange and the emoji
    // callback write them together. replyText alone drives the counter, the Post gate and the
    // content passed to onReply, so any new edit path must update both or the counter and the
    // field drift apart.
    var replyText by remember { mutableStateOf("") }
    // Keeps the cursor and selection alongside the text, which emoji insertion needs in order to
    // splice at the caret; a plain String would lose the selection.
    var textFieldValue by remember { mutableStateOf(TextFieldValue("")) }
    // Hiding the warning from the bottom bar keeps contentWarning's text, and it reappears when
    // toggled back on. While showCW is false the warning is not sent, even if text remains.
    var showCW by remember { mutableStateOf(false) }
    var contentWarning by remember { mutableStateOf("") }
    // Holds one of the four strings set by the visibility menu: "public", "unlisted", "private" or
    // "direct".
    var visibility by remember { mutableStateOf("public") }
    var showVisibilityMenu by remember { mutableStateOf(false) }
    var selectedMedia by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var showEmojiPicker by remember { mutableStateOf(false) }
    var showPollCreator by remember { mutableStateOf(false) }
    var poll by remember { mutableStateOf<PollData?>(null) }
    // Stays null until MediaPicker passes a launcher through onLauncherTrigger. The image button
    // calls it with a safe call, so taps before then do nothing.
    var mediaLauncherTrigger by remember { mutableStateOf<(() -> Unit)?>(null) }
    val scrollState = rememberScrollState()
    
    // Show emoji picker dialog
    if (showEmojiPicker) {
        // Replaces the current selection with the emoji and puts the caret after it. For example,
        // with "hello" and the caret at 2, min and max are both 2, giving "he" + emoji + "llo"
        // with the caret at 2 + emoji.length. With the range 1..4 selected, "ell" is replaced.
        // emoji.length counts UTF-16 units, so a multi-unit emoji is fully skipped. The callback
        // does not clear showEmojiPicker; only onDismiss does.
        EmojiPickerDialog(
            onDismiss = { showEmojiPicker = false },
            onEmojiSelected = { emoji ->
                val currentText = textFieldValue.text
                val selection = textFieldValue.selection
                val beforeCursor = currentText.substring(0, selection.min)
                val afterCursor = currentText.substring(selection.max)
                val newText = beforeCursor + emoji + afterCursor
                textFieldValue = TextFieldValue(
                    text = newText,
                    selection = TextRange(selection.min + emoji.length)
                )
                replyText = newText
            }
        )
    }
    
    // Show poll creator dialog
    if (showPollCreator) {
        // onCreatePoll stores the poll and closes the dialog in one step; dismissing leaves any
        // existing poll as it is.
        PollCreatorDialog(
            onDismiss = { showPollCreator = false },
            onCreatePoll = { newPoll ->
                poll = newPoll
                showPollCreator = false
            },
            currentPoll = poll
        )
    }
    
    // The top bar carries back and Post, the bottom bar the compose tools, and the body scrolls
    // between them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !isPosting) {
                        // The back button is disabled while posting, so the screen cannot be left
                        // mid-request through it.
                        Icon(Icons.Filled.Reply, contentDescription = null)
                    }
                },
                actions = {
                    val canPost = replyText.isNotBlank() && replyText.length <= 500 && !isPosting
                    Button(
                        onClick = {
                            if (replyText.isNotBlank() && replyText.length <= 500) {
                                // Re-checks the same blank and length rules that canPost uses.
                                // canPost also requires !isPosting, so no second call starts while
                                // one is in flight. 500 characters enables Post, and 501 disables
                                // it. The spoiler is sent only when the warning field is shown and
                                // non-blank, so a hidden field with leftover text or a
                                // whitespace-only warning sends null.
                                onReply(
                                    replyText,
                                    if (showCW && contentWarning.isNotBlank()) contentWarning else null,
                                    visibility
                                )
                            }
                        },
                        modifier = Modifier.padding(end = 8.dp),
                        enabled = canPost
                    ) {
                        // While posting, the spinner takes the label's place, and the button is
                        // disabled at the same time through canPost.
                        if (isPosting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Shown whenever isPosting is false, even if the button is disabled
                            // for blank or overlong text.
                            Text("Post")
                        }
                    }
                }
            )
        },
        bottomBar = {
            // Compose toolbar
            ComposeBottomBar(
                onImageClick = { mediaLauncherTrigger?.invoke() },
                onEmojiClick = { showEmojiPicker = true },
                onPollClick = { if (poll == null) showPollCreator = true },
                onCWClick = { showCW = !showCW },
                onVisibilityClick = { showVisibilityMenu = true },
                visibility = visibility,
                showCW = showCW,
                enabled = !isPosting
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Applies the Scaffold's padding so content is not drawn under the top or bottom bar,
            // and scrolls so long text and media stay reachable.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(scrollState)
            ) {
                // Original status preview
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Falls back to the username when the display name is an empty string.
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
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // Turns the status HTML into plain text; toString drops any styling spans.
                        // maxLines cuts longer posts to four lines, since this is only a preview.
                        Text(
                            text = Html.fromHtml(status.content, Html.FROM_HTML_MODE_COMPACT).toString(),
                            maxLines = 4,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                
                // Reply indicator
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Reply,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Uses acct exactly as the account provides it, with "@" prefixed.
                    Text(
                        text = "Replying to @${status.account.acct}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Content warning field (show when toggled)
                if (showCW) {
                    // The trailing icon both hides the field and clears its text, unlike the
                    // bottom-bar toggle, which only hides it.
                    OutlinedTextField(
                        value = contentWarning,
                        onValueChange = { contentWarning = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        enabled = !isPosting,
                        label = { },
                        placeholder = { },
                        trailingIcon = {
                            IconButton(
                                onClick = {
                                    showCW = false
                                    contentWarning = ""
                                }
                            ) {
                                Icon(Icons.Filled.Warning, contentDescription = null)
                            }
                        },
                        singleLine = true
                    )
                    // Only present with the warning field, so spacing collapses when it is hidden.
                    Spacer(modifier = Modifier.height(16.dp))
                }
                
                // Media picker
                MediaPicker(
                    selectedImages = selectedMedia,
                    onImagesChanged = { selectedMedia = it },
                    onImageRemove = { uri -> selectedMedia = selectedMedia.filter { it != uri } },
                    onLauncherTrigger = { launcher -> mediaLauncherTrigger = launcher }
                )
                
                // Poll preview
                if (poll != null) {
                    // The !! follows the null check above. poll is a delegated property, so Kotlin
                    // cannot smart-cast it to non-null.
                    PollPreviewCard(
                        pollData = poll!!,
                        onRemove = { poll = null },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }

                // Each keystroke writes both textFieldValue and replyText, keeping the mirror
                // described above.
                OutlinedTextField(
                    value = textFieldValue,
                    onValueChange = { 
                        textFieldValue = it
                        replyText = it.text
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 200.dp),
                    enabled = !isPosting,
                    placeholder = { }
                )
                // Separates the text field from the counter row below.
                Spacer(Modifier.height(16.dp))
                // Character counter and visibility selector
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Counts UTF-16 units of replyText, so some emoji count as more than one. The
                    // counter turns to the error color only above 500, for example at 501.
                    Text(
                        text = "${replyText.length}/500",
                        color = if (replyText.length > 500) 
                            MaterialTheme.colorScheme.error 
                        else 
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Any string outside the four known values falls back to the public icon.
                        Icon(
                            when (visibility) {
                                "public" -> Icons.Filled.Public
                                "unlisted" -> Icons.Filled.LockOpen
                                "private" -> Icons.Filled.Lock
                                "direct" -> Icons.Filled.Mail
                                else -> Icons.Filled.Public
                            },
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(4.dp))
                        // Capitalizes only the first letter, so "unlisted" shows as "Unlisted".
                        Text(
                            text = visibility.replaceFirstChar { it.uppercase() },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Error message if too long
                if (replyText.length > 500) {
                    // Appears only past the limit; at exactly 500 characters there is no warning
                    // and Post stays enabled.
                    Text(
                        text = "\u26A0\uFE0F Text is too long (${replyText.length}/500)",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Bottom spacing so the last line of content is not flush with the bottom bar.
                Spacer(Modifier.height(16.dp))
            }
            
            // Visibility menu
            DropdownMenu(
                expanded = showVisibilityMenu,
                onDismissRequest = { showVisibilityMenu = false }
            ) {
                // Each item sets one visibility string and closes the menu. Their order is public,
                // unlisted, private, direct, matching the icon mapping.
                DropdownMenuItem(
                    text = { },
                    leadingIcon = { },
                    onClick = {
                        visibility = "public"
                        showVisibilityMenu = false
                    }
                )
                // Sets "unlisted", which the counter row shows with the open-lock icon.
                DropdownMenuItem(
                    text = { },
                    leadingIcon = { },
                    onClick = {
                        visibility = "unlisted"
                        showVisibilityMenu = false
                    }
                )
                // Sets "private", shown with the closed-lock icon.
                DropdownMenuItem(
                    text = { },
                    leadingIcon = { },
                    onClick = {
                        visibility = "private"
                        showVisibilityMenu = false
                    }
                )
                // Sets "direct", shown with the mail icon.
                DropdownMenuItem(
                    text = { },
                    leadingIcon = { },
                    onClick = {
                        visibility = "direct"
                        showVisibilityMenu = false
                    }
                )
            }
        }
    }
}

/**
 * Draws a row of five evenly spaced icon buttons whose enabled state and tint come only from
 * parameters. The caller owns every flag, so tapping a button only calls the matching lambda.
 */
@Composable
fun ComposeBottomBar(
    onImageClick: () -> Unit,
    onEmojiClick: () -> Unit,
    onPollClick: () -> Unit,
    onCWClick: () -> Unit,
    onVisibilityClick: () -> Unit,
    visibility: String,
    showCW: Boolean,
    enabled: Boolean
) {
    // Tonal elevation tints the surface so the toolbar stands apart from the scrolling body.
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onImageClick,
                enabled = enabled
            ) {
                // The 0.38 alpha dims icons when disabled; enabled tool icons use the primary
                // color.
                Icon(
                    Icons.Filled.Image,
                    contentDescription = "Add image",
                    tint = if (enabled) MaterialTheme.colorScheme.primary
                           else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            }
            IconButton(
                onClick = onEmojiClick,
                enabled = enabled
            ) {
                // Tapping only raises the caller's flag, and the dialog itself is composed by the
                // caller.
                Icon(
                    Icons.Filled.EmojiEmotions,
                    contentDescription = "Add emoji",
                    tint = if (enabled) MaterialTheme.colorScheme.primary
                           else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            }
            IconButton(
                onClick = onPollClick,
                enabled = enabled
            ) {
                // The caller ignores this tap while a poll already exists.
                Icon(
                    Icons.Filled.Poll,
                    contentDescription = "Add poll",
                    tint = if (enabled) MaterialTheme.colorScheme.primary
                           else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            }
            IconButton(
                onClick = onCWClick,
                enabled = enabled
            ) {
                // showCW is checked first, so an active warning stays highlighted in primary even
                // while the bar is disabled.
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = "Content warning",
                    tint = if (showCW) MaterialTheme.colorScheme.primary
                           else if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
                           else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            }
            IconButton(
                onClick = onVisibilityClick,
                enabled = enabled
            ) {
                // Uses the same string-to-icon mapping as the counter row, and the raw visibility
                // string goes into the content description.
                Icon(
                    when (visibility) {
                        "public" -> Icons.Filled.Public
                        "unlisted" -> Icons.Filled.LockOpen
                        "private" -> Icons.Filled.Lock
                        "direct" -> Icons.Filled.Mail
                        else -> Icons.Filled.Public
                    },
                    contentDescription = "Visibility: $visibility",
                    tint = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
                           else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            }
        }
    }
}
