/*
 * Returns a composable row for appearance settings. Its subtitle reads the current quality label
 * from State, so the row recomposes when quality changes. Tapping it selects the "appearance"
 * section.
 */
package com.velvatro.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvatro.app.ui.theme.UiQuality

internal fun settingsAppearanceGroup(
    section: MutableState<String?>,
    quality: State<UiQuality>,
): @Composable ColumnScope.() -> Unit = {
    SettingsRow(
        icon = Icons.Outlined.Palette,
        title = "外观与动效",
        subtitle = "${quality.value.label()} · 背景与动画效果",
        onClick = { section.value = "appearance" }
    )
}
