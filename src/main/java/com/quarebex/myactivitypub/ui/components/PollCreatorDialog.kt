/*
 * Builds a poll draft in a dialog and previews it as a card. The dialog holds its own editable
 * copy of the options, expiry and multiple-choice flag, seeded from currentPoll. Create hands a
 * new PollData to onCreatePoll. The preview card lists the options and a readable expiry, and
 * offers removal through onRemove.
 */
package com.quarebex.myactivitypub.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A poll draft: its options, its lifetime in seconds and whether several options may be chosen. */
data class PollData(
    val options: List<String>,
    val expiresIn: Int,
    val multiple: Boolean
)

/**
 * Lifetimes in seconds: 300 is 5 × 60, 3600 is one hour, 86400 is 24 × 3600 and 604800 is 7 ×
 * 86400.
 */
private val expiryChoices = listOf(300 to "5 minutes", 3600 to "1 hour", 86400 to "1 day", 604800 to "7 days")

/**
 * A lifetime not in the list is shown raw, so 120 gives "120 s".
 */
private fun expiryLabel(seconds: Int) = expiryChoices.firstOrNull { it.first == seconds }?.second ?: "$seconds s"

/** Two to four options; Create is enabled once at least two of them are filled in. */
@Composable
fun PollCreatorDialog(onDismiss: () -> Unit, onCreatePoll: (PollData) -> Unit, currentPoll: PollData?) {
    // Starts from the current poll's options or two blanks. remember has no key, so a currentPoll
    // that changes after the first composition is ignored.
    val options = remember { mutableStateListOf(*(currentPoll?.options ?: listOf("", "")).toTypedArray()) }
    // A new poll lasts one day by default.
    var expiresIn by remember { mutableStateOf(currentPoll?.expiresIn ?: 86400) }
    var multiple by remember { mutableStateOf(currentPoll?.multiple ?: false) }
    // Blank options are dropped and the rest trimmed, so [" a ", "", "b"] gives ["a", "b"], which
    // is enough for Create.
    val filled = options.filter { it.isNotBlank() }.map { it.trim() }

    // Create does not close the dialog itself; Cancel, an outside tap and Back all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Poll") },
        text = {
            Column {
                // Each field writes back into the state list by index, so edits recompose the
                // dialog.
                options.forEachIndexed { index, option ->
                    OutlinedTextField(
                        value = option,
                        onValueChange = { options[index] = it },
                        label = { Text("Option ${index + 1}") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The button disappears once there are four options. No control here removes an
                // option.
                if (options.size < 4) {
                    TextButton(onClick = { options.add("") }) { Text("Add option") }
                }
                expiryChoices.forEach { (seconds, label) ->
                    Row(
                        modifier = Modifier.selectable(expiresIn == seconds) { expiresIn = seconds },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = expiresIn == seconds, onClick = null)
                        Text(label)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Multiple choice", modifier = Modifier.weight(1f))
                    Switch(checked = multiple, onCheckedChange = { multiple = it })
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        confirmButton = {
            Button(onClick = { onCreatePoll(PollData(filled, expiresIn, multiple)) }, enabled = filled.size >= 2) {
                // The poll handed on holds only the filled options, so a blank field in the middle
                // is skipped and the options after it move up.
                Text("Create")
            }
        }
    )
}

/**
 * Read-only summary of a draft; removing it is left to onRemove.
 */
@Composable
fun PollPreviewCard(pollData: PollData, onRemove: () -> Unit, modifier: Modifier = Modifier) {
    Card(modifier = modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                // Each option is drawn on its own line behind a bullet glyph.
                pollData.options.forEach { Text("\u2022 $it") }
                // 3600 with multiple set gives "1 hour" followed by a separator and "Multiple
                // choice".
                Text(
                    text = expiryLabel(pollData.expiresIn) + if (pollData.multiple) " \u00B7 Multiple choice" else "",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            IconButton(onClick = onRemove) { Icon(Icons.Default.Close, contentDescription = "Remove poll") }
        }
    }
}
