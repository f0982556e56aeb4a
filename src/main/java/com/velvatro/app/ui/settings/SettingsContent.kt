/*
 * Renders the settings screen body, showing either one detail page picked by target or the grouped
 * main list. The main list passes the caller's shared state holders into each group's content, so
 * those groups and the caller read and write the same values. Rows move between pages by writing a
 * page key into section, and an error text appears under the groups while errorMessage holds a
 * value.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.reminder.CourseReminderSettings
import com.velvatro.app.ui.components.TimeSettings
import com.velvatro.app.ui.theme.UiQuality
import kotlinx.coroutines.CoroutineScope

@Composable
fun AnimatedContentScope.SettingsContent(target: String?, padding: PaddingValues, section: MutableState<String?>, week: State<Int>, meta: State<ScheduleMetaEntity?>, loadingSemester: MutableState<Boolean>, scope: CoroutineScope, context: Context, semesterSnapshot: MutableState<ScheduleMetaEntity?>, showSemester: MutableState<Boolean>, errorMessage: MutableState<String?>, quality: State<UiQuality>, onUpdate: () -> Unit) {
    // Scrolling sits between the caller's padding and the inner 16dp padding, so the outer insets
    // stay fixed while the inner spacing scrolls with the content.
    Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        // A null or unmatched target, such as "foo", falls through to else and shows the full
        // grouped list.
        when (target) {
            "appearance" -> AppearanceSettings()
            "times" -> TimeSettings()
            "reminders" -> CourseReminderSettings()
            "widgets" -> WidgetSettings()
            "about" -> AboutSettings()
            else -> {
                // The state holders are passed on unchanged, so loading, snapshot and dialog
                // changes made inside this group are seen by the caller.
                SettingsGroup("课表与提醒") { ScheduleReminderContent(section, week, meta, loadingSemester, scope, context, semesterSnapshot, showSemester, errorMessage) }
                SettingsGroup("课程提醒") { CourseReminderContent(section) }
                SettingsGroup("个性化") { PersonalizationContent(section, quality) }
                SettingsGroup("桌面与应用") {
                    // The key written here matches the "widgets" branch above.
                    SettingsRow(Icons.Outlined.Widgets, "桌面小组件", "添加课表、刷新桌面显示") { section.value = "widgets" }
                    // The update row only calls onUpdate, while the about row sets the key that
                    // the "about" branch matches.
                    SettingsDivider(); SettingsRow(Icons.Outlined.SystemUpdateAlt, "检查更新", "当前版本 1.8.2") { onUpdate() }; SettingsDivider(); SettingsRow(Icons.Outlined.Info, "关于课记", "版本与开源协议") { section.value = "about" }
                }
                // Nothing is drawn while errorMessage is null.
                errorMessage.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
