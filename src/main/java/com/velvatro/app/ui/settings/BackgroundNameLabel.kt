/*
 * Composable label that maps a preset background id to its display name.
 */
package com.velvatro.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class BackgroundNameLabel(
    private val id: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any id other than the four listed, including an empty one, falls through to the final
        // else label.
        val name = when (id) {
            "aurora" -> "极光"
            "mist" -> "轻雾"
            "night" -> "夜色"
            "paper" -> "纸白"
            else -> "玻璃"
        }
        Text(name)
    }
}
