/*
 * Lets the user pick images from the system picker and shows the ones already picked in a
 * horizontal strip. The launcher is registered once and handed to the caller as a function, so a
 * control elsewhere can open the picker. Results are appended to the caller's list through
 * onImagesChanged, and removal goes back through onImageRemove, so the caller owns the list. The
 * strip appears only when the list is non-empty and ends with a card that opens the picker again.
 */
package com.quarebex.myactivitypub.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Registers the system picker for images and hands a function that opens it to onLauncherTrigger.
 * Picked images are added to selectedImages and shown as thumbnails with a remove button.
 */
@Composable
fun MediaPicker(
    selectedImages: List<Uri>,
    onImagesChanged: (List<Uri>) -> Unit,
    onImageRemove: (Uri) -> Unit,
    onLauncherTrigger: (() -> Unit) -> Unit
) {
    // GetMultipleContents returns an empty list when the user cancels, which changes nothing. New
    // URIs go after the existing ones, and duplicates are not filtered. The launcher calls the
    // latest callback, so selectedImages is the list from the newest composition.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) onImagesChanged(selectedImages + uris)
    }
    // Runs once for this launcher instance and gives the caller a function that opens the picker
    // filtered to image MIME types.
    LaunchedEffect(launcher) { onLauncherTrigger { launcher.launch("image/*") } }

    // With nothing selected, nothing is drawn, and only the function from onLauncherTrigger can
    // open the picker.
    if (selectedImages.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items have no keys, so they are tracked by position.
            items(selectedImages) { uri ->
                Box(modifier = Modifier.size(100.dp)) {
                    AsyncImage(
                        model = uri,
                        contentDescription = "Selected image",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant)
                    )
                    // Sits over the thumbnail's top-end corner, so it is drawn on top of the
                    // image.
                    IconButton(
                        onClick = { onImageRemove(uri) },
                        modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
                        content = removeButtonContent
                    )
                }
            }
            // The trailing card opens the same picker, so more images are appended to the list.
            item {
                Card(onClick = { launcher.launch("image/*") }, modifier = Modifier.size(100.dp), content = addMoreCardContent)
            }
        }
    }
}

/**
 * As top-level values, these lambdas are created once, and every composition passes the same
 * instance.
 */
internal val removeIconContent: @Composable (() -> Unit) = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Remove",
        modifier = Modifier.padding(2.dp)
    )
}

/**
 * The surface colour is drawn at 80% opacity, so whatever lies behind the remove button stays
 * faintly visible.
 */
internal val removeButtonContent: @Composable (() -> Unit) = {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
        content = removeIconContent
    )
}

/**
 * The receiver is ColumnScope, so this only fits a Column-scoped content slot; the Box fills that
 * slot to centre the label both ways.
 */
internal val addMoreCardContent: @Composable (ColumnScope.() -> Unit) = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The enclosing Box centres this label inside the card.
        Text(
            text = "Add more",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
