/*
 * The group bodies that SettingsContent places in its overview, each drawn from the group builder
 * of its own file, and the click handlers that open the reminder and period-time panes.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.ui.theme.UiQuality
import kotlinx.coroutines.CoroutineScope

internal fun openNotificationsSection(section: MutableState<String?>): () -> Unit = { section.value = "reminders" }

internal fun openScheduleSection(section: MutableState<String?>): () -> Unit = { section.value = "times" }

@Composable
internal fun ColumnScope.ScheduleReminderContent(
    section: MutableState<String?>, week: State<Int>, meta: State<ScheduleMetaEntity?>, loadingSemester: MutableState<Boolean>, scope: CoroutineScope,
    context: Context, semesterSnapshot: MutableState<ScheduleMetaEntity?>, showSemester: MutableState<Boolean>, error: MutableState<String?>,
) = settingsGeneralGroup(section, week, meta, loadingSemester, scope, context, semesterSnapshot, showSemester, error)(this)

@Composable
internal fun ColumnScope.CourseReminderContent(section: MutableState<String?>) = settingsReminderGroup(section)(this)

@Composable
internal fun ColumnScope.PersonalizationContent(section: MutableState<String?>, quality: State<UiQuality>) =
    settingsAppearanceGroup(section, quality)(this)
