/*
 * Defines three composable row-scoped lambdas, each emitting a single Text, matching the
 * content-slot shape of Row-based Material 3 components.
 */
package com.velvatro.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(text = "")
}

internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(text = "")
}

internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(text = "")
}
