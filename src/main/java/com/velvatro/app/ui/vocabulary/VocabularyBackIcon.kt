/*
 * Wraps a back callback as a composable lambda that draws an arrow icon button, so it can be
 * passed wherever a composable slot is expected.
 */
package com.velvatro.app.ui.vocabulary

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class VocabularyBackIcon(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Default.ArrowBack, null) },
        )
    }
}
