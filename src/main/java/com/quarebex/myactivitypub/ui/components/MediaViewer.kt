/*
 * Shows one media attachment full screen on black, fitted without cropping, with a close button in
 * the top-end corner. Images load from the attachment's URL. A video or gifv shows its preview
 * instead and adds a centred play button that hands the URL to another app. Back and the close
 * button both call onDismiss, so the caller decides when the viewer goes away.
 */
package com.quarebex.myactivitypub.ui.components

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quarebex.myactivitypub.data.models.MediaAttachment

/**
 * Shows one attachment over the whole screen. A video or gifv shows its preview with a play button that
 * opens the attachment's URL in another app.
 */
@Composable
fun MediaViewer(attachment: MediaAttachment, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Only these two type strings count as playable; any other type, known or not, loads url as an
    // image.
    val playable = attachment.type == "video" || attachment.type == "gifv"
    // Back closes the viewer instead of reaching handlers registered earlier.
    BackHandler(onBack = onDismiss)
    // The empty pointerInput gives the full-screen box a pointer input node, so taps land on the
    // viewer rather than on content drawn beneath it.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {}) {
        // For playable media, a null previewUrl falls back to url.
        AsyncImage(
            model = if (playable) attachment.previewUrl ?: attachment.url else attachment.url,
            contentDescription = attachment.description,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )
        if (playable) {
            // ACTION_VIEW on the attachment URL lets the system pick the app that plays it.
            IconButton(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(attachment.url))) },
                modifier = Modifier.align(Alignment.Center).size(80.dp).background(Color.White, CircleShape),
                content = playIconContent
            )
        }
        // Declared last, so it is drawn above the image and the play button.
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), content = closeIconContent)
    }
}

internal val closeIconContent: @Composable (() -> Unit) = {
    Icon(Icons.Default.Close, "Close", tint = Color.White)
}

/**
 * The icon fills its parent minus 16dp on each side, so its size follows the container rather than
 * a fixed icon size.
 */
internal val playIconContent: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = "Play",
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        tint = Color.Black
    )
}
