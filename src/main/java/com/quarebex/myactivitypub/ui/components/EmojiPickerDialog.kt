/*
 * Shows twelve fixed emoji in a dialog as a grid of rows of four tappable glyphs. Each tap passes
 * that emoji to onEmojiSelected; closing goes through onDismiss, from the Close button or a
 * dismiss request. The dialog keeps no state, so any selection the caller collects is kept by the
 * caller.
 */
package com.quarebex.myactivitypub.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each entry is one emoji written as UTF-16 escapes; the last has two code points, so a string may
 * hold more than one code point.
 */
private val emojis = listOf(
    "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83E\uDD14",
    "\uD83D\uDE22", "\uD83D\uDE2E", "\uD83D\uDC4D", "\uD83D\uDC4F",
    "\uD83D\uDE4F", "\uD83C\uDF89", "\uD83D\uDD25", "\u2764\uFE0F"
)

/**
 * A fixed set of emoji; each tap hands one to onEmojiSelected and the dialog stays open until
 * closed.
 */
@Composable
fun EmojiPickerDialog(onDismiss: () -> Unit, onEmojiSelected: (String) -> Unit) {
    // A tap outside or Back sends onDismissRequest, which calls the same onDismiss as Close.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Emoji") },
        text = {
            Column {
                // chunked(4) splits the twelve entries into three rows of four; a count not
                // divisible by four would leave a shorter last row.
                emojis.chunked(4).forEach { row ->
                    Row {
                        row.forEach { emoji ->
                            Text(
                                text = emoji,
                                fontSize = 24.sp,
                                modifier = Modifier.clickable { onEmojiSelected(emoji) }.padding(8.dp)
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
