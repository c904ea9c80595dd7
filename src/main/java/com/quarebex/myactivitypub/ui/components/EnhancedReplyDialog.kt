/*
 * Shows a modal dialog for writing a reply to a Status. It has a header with the target account's
 * handle and a visibility picker, a short plain-text preview of the post, an optional
 * content-warning field, the reply body and a character counter. All input lives in local
 * remembered state, and nothing leaves the dialog until the Reply button passes the text, the
 * warning or null, and the chosen visibility string to onReply. The caller owns posting and
 * closing: isPosting disables the inputs and shows a spinner, and the dialog never closes itself
 * after a reply.
 */
package com.quarebex.myactivitypub.ui.components

import android.text.Html
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quarebex.myactivitypub.data.models.Status

/**
 * onReply receives the reply text, then the content warning or null, then one of "public",
 * "unlisted", "private" or "direct"; isPosting is false unless the caller passes it.
 */
@Composable
fun EnhancedReplyDialog(
    status: Status,
    onDismiss: () -> Unit,
    onReply: (String, String?, String) -> Unit,
    isPosting: Boolean = false
) {
    // These values use remember, not rememberSaveable, so they survive recomposition but start
    // empty again whenever the dialog leaves composition and is shown anew.
    var replyText by remember { mutableStateOf("") }
    // showCW decides both whether the warning field is visible and whether contentWarning is sent,
    // so text typed into a hidden field is kept but not posted.
    var showCW by remember { mutableStateOf(false) }
    var contentWarning by remember { mutableStateOf("") }
    // Only the four menu items below change this value, so every reply starts as "public" unless
    // the user picks another.
    var visibility by remember { mutableStateOf("public") }
    var showVisibilityMenu by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the handle all width left over, which pushes the visibility
                // button to the end of the row.
                Text(
                    "Reply to @${status.account.acct}",
                    modifier = Modifier.weight(1f)
                )
                
                // The Box makes the DropdownMenu open anchored to the icon button instead of the
                // whole title row.
                Box {
                    IconButton(onClick = { showVisibilityMenu = true }) {
                        // The icon mirrors the current visibility; any string other than the four
                        // known ones falls back to the public icon.
                        Icon(
                            when (visibility) {
                                "public" -> Icons.Default.Public
                                "unlisted" -> Icons.Default.LockOpen
                                "private" -> Icons.Default.Lock
                                "direct" -> Icons.Default.Mail
                                else -> Icons.Default.Public
                            },
                            contentDescription = "Visibility: $visibility"
                        )
                    }

                    // A tap outside the menu only closes it and leaves visibility unchanged.
                    DropdownMenu(
                        expanded = showVisibilityMenu,
                        onDismissRequest = { showVisibilityMenu = false }
                    ) {
                        // Each item sets visibility and closes the menu in the same click, so one
                        // tap both picks and confirms.
                        DropdownMenuItem(
                            text = { Text("public") },
                            onClick = {
                                visibility = "public"
                                showVisibilityMenu = false
                            },
                            leadingIcon = { Icon(Icons.Default.Public, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("unlisted") },
                            onClick = {
                                visibility = "unlisted"
                                showVisibilityMenu = false
                            },
                            leadingIcon = { Icon(Icons.Default.LockOpen, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("private") },
                            onClick = {
                                visibility = "private"
                                showVisibilityMenu = false
                            },
                            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("direct") },
                            onClick = {
                                visibility = "direct"
                                showVisibilityMenu = false
                            },
                            leadingIcon = { Icon(Icons.Default.Mail, contentDescription = null) }
                        )
                    }
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Original post preview
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = MaterialTheme.shapes.small
                ) {
                    Column(
                        modifier = Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Replying to:",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // fromHtml in compact mode turns the post's HTML into plain text before
                        // cutting it to 100 characters, with "..." added only when something was
                        // cut. For example, 250 characters show the first 100 plus "...", while 80
                        // characters show all 80 with no ellipsis.
                        Text(
                            text = Html.fromHtml(
                                status.content,
                                Html.FROM_HTML_MODE_COMPACT
                            ).toString().let { it.take(100) + if (it.length > 100) "..." else "" },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The warning field appears above the reply body only while showCW is true.
                if (showCW) {
                    OutlinedTextField(
                        value = contentWarning,
                        onValueChange = { contentWarning = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isPosting,
                        label = { Text("Content warning") },
                        placeholder = { Text("Describe the content...") },
                        trailingIcon = {
                            IconButton(onClick = {
                                showCW = false
                                contentWarning = ""
                            }) {
                                // This trailing button both hides the field and clears
                                // contentWarning, unlike the toolbar toggle below, which only
                                // hides it and keeps the typed text.
                                Icon(Icons.Default.Warning, "Content Warning")
                            }
                        },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The field takes any length; maxLines = 6 caps its height, and longer text
                // scrolls inside it. The 500 limit is enforced only by the counter and the Reply
                // button.
                OutlinedTextField(
                    value = replyText,
                    onValueChange = { replyText = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    enabled = !isPosting,
                    label = { Text("Your reply") },
                    placeholder = { Text("Write your reply...") },
                    maxLines = 6
                )



                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggling here keeps contentWarning, so turning the warning back on shows the
                    // earlier text again.
                    IconButton(
                        onClick = { showCW = !showCW },
                        enabled = !isPosting
                    ) {
                        // The icon is tinted with the primary color while the warning is on, so
                        // the toggle state is visible even when the field has scrolled out of
                        // view.
                        Icon(
                            Icons.Default.Warning,
                            "Content Warning",
                            tint = if (showCW) MaterialTheme.colorScheme.primary else LocalContentColor.current
                        )
                    }

                    Spacer(modifier = Modifier.width(4.dp))



                    // The count uses String.length, which counts UTF-16 units, so a character
                    // outside the basic plane, such as many emoji, counts as two. The weight lets
                    // the counter fill the rest of the row.
                    Text(
                        text = "${replyText.length}/500",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (replyText.length > 500)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // The error text appears only above 500: exactly 500 characters is still accepted,
                // and 501 is rejected.
                if (replyText.length > 500) {
                    Text(
                        text = "Text is too long",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isPosting
            ) {
                // Cancel is disabled while posting, but onDismissRequest above still calls
                // onDismiss on an outside tap or back press.
                Text("Cancel")
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (replyText.isNotBlank() && replyText.length <= 500) {
                        // The check inside onClick repeats the enabled condition, so text made
                        // only of whitespace or longer than 500 is never sent. The warning is
                        // passed only when the field is shown and not blank. For example, showCW
                        // true with "  " sends null, and showCW false with "spoilers" also sends
                        // null.
                        onReply(
                            replyText,
                            if (showCW && contentWarning.isNotBlank()) contentWarning else null,
                            visibility
                        )
                    }
                },
                enabled = replyText.isNotBlank() && replyText.length <= 500 && !isPosting
            ) {
                // While posting, a small spinner in the onPrimary color sits before the label, and
                // the button is disabled by the isPosting term in enabled.
                if (isPosting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("Reply")
            }
        }
    )
}
