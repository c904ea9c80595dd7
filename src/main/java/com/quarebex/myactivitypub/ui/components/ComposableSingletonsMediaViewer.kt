package com.quarebex.myactivitypub.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
