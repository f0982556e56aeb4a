/*
 * Shows the current status message in the theme's error color, for use inside an animated
 * visibility block.
 */
package com.velvatro.app.ui.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AnimatedVisibilityScope.LegacyStatusText(status: MutableState<String?>) {
    // A null status renders as empty text rather than failing.
    Text(
        text = status.value.orEmpty(),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium
    )
}
