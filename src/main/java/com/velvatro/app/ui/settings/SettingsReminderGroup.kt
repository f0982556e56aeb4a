/*
 * Returns a composable ColumnScope lambda holding one reminder row. Tapping it sets the shared
 * section state to "reminders", and the caller reads that state to choose which page to show.
 */
package com.velvatro.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun settingsReminderGroup(section: MutableState<String?>): @Composable ColumnScope.() -> Unit = {
    SettingsRow(
        icon = Icons.Outlined.NotificationsActive,
        title = "课前提醒",
        subtitle = "提前时间、通知权限与测试提醒",
        onClick = { section.value = "reminders" }
    )
}
