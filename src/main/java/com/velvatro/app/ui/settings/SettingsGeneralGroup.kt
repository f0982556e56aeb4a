/*
 * Builds the general settings block as a composable lambda over ColumnScope, with three rows
 * separated by dividers. Two rows only switch the shared section state through helpers. The third
 * loads schedule metadata before opening the semester editor. The caller owns all state (section,
 * snapshot, dialog flag, loading flag and error text) and passes it in.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.model.ScheduleMetaEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The subtitle falls back to a placeholder when className is null or blank. The semester row is
 * disabled while loadingSemester is true, so repeated taps can't start parallel loads.
 */
internal fun settingsGeneralGroup(
    section: MutableState<String?>,
    week: State<Int>,
    meta: State<ScheduleMetaEntity?>,
    loadingSemester: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    semesterSnapshot: MutableState<com.velvatro.app.data.model.ScheduleMetaEntity?>,
    showSemester: MutableState<Boolean>,
    error: MutableState<String?>
): @Composable ColumnScope.() -> Unit = {
    SettingsRow(
        icon = Icons.Outlined.NotificationsActive,
        title = "上课提醒",
        subtitle = "提前提醒、弹窗与系统通知",
        onClick = openNotificationsSection(section)
    )
    SettingsDivider()
    SettingsRow(
        icon = Icons.Outlined.Schedule,
        title = "作息时间",
        subtitle = "滚轮调整每节课的开始与结束时间",
        onClick = openScheduleSection(section)
    )
    SettingsDivider()
    SettingsRow(
        icon = Icons.Outlined.DateRange,
        title = "学期与周次",
        subtitle = "第 ${week.value} 周 · ${meta.value?.className?.takeIf { it.isNotBlank() } ?: "未设置班级"}",
        enabled = !loadingSemester.value,
        onClick = {
            loadingSemester.value = true
            scope.launch {
                try {
                    // If the application is not ClassNoteApp, the cast throws and the catch turns
                    // it into the error message.
                    val repo = (context.applicationContext as ClassNoteApp).repository
                    semesterSnapshot.value = repo.getMeta()
                    // The editor flag is set only after the snapshot is assigned, so the editor
                    // opens with freshly read data.
                    showSemester.value = true
                } catch (e: Exception) {
                    // Cancellation is rethrown so that cancelling the scope is not reported to the
                    // user as a read failure.
                    if (e is CancellationException) throw e
                    error.value = "读取学期信息失败，请重试"
                } finally {
                    // Runs on success, failure and cancellation, so the row is always re-enabled.
                    loadingSemester.value = false
                }
            }
        }
    )
}
