package com.quarebex.myactivitypub.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
        Text(
            text = "Add more",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
