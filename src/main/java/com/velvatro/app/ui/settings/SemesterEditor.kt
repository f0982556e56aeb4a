/*
 * Edits a schedule's semester metadata in a dialog and hands the edited entity to a save routine
 * supplied by the caller. Form values live in saveable state seeded from the incoming entity. A
 * snapshot of their starting values decides whether anything changed, which gates the save button
 * and whether closing asks before discarding. Saving sets a busy flag that disables the controls
 * until onSave runs either its success callback or its error callback with a message. Date and
 * week pickers open as secondary dialogs chosen by string keys held in state.
 */
package com.velvatro.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.ui.components.WheelPicker
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.collections.listOf
import kotlin.ranges.coerceIn

/**
 * onSave gets the edited entity, a success callback and a failure callback taking a message; the
 * dialog stays busy until one of the callbacks runs, and success alone does not close it.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun SemesterEditor(meta: ScheduleMetaEntity?, currentWeek: Int, onDismiss:()->Unit, onSave:(ScheduleMetaEntity, () -> Unit, (String) -> Unit)->Unit) {
    val semester = rememberSaveable { mutableStateOf(meta?.semester ?: "") }; val className = rememberSaveable { mutableStateOf(meta?.className ?: "") }; val major = rememberSaveable { mutableStateOf(meta?.major ?: "") }
    val start = rememberSaveable { mutableStateOf(meta?.startDate ?: "") }; val end = rememberSaveable { mutableStateOf(meta?.endDate ?: "") }
    // With no entity, totalWeeks starts at 18; a null override means the current week is computed
    // automatically.
    val weeks = rememberSaveable { mutableIntStateOf(meta?.totalWeeks ?: 18) }; val override = rememberSaveable { mutableStateOf(meta?.currentWeekOverride) }
    // Built once, so it keeps the starting values; override turns into the text "null" when
    // automatic, so switching between automatic and manual counts as a change.
    val original = rememberSaveable { listOf(semester.value, className.value, major.value, start.value, end.value, weeks.intValue.toString(), override.value.toString()) }
    // Compared by value on every recomposition, so typing "A" over "B" and then restoring "B"
    // makes dirty false again.
    val dirty = original != listOf(semester.value, className.value, major.value, start.value, end.value, weeks.intValue.toString(), override.value.toString())
    // picking holds "start" or "end" and weekPicker holds "total" or "current"; these transient
    // flags use remember, so they reset on recreation while the form values survive.
    val details = rememberSaveable { mutableStateOf(false) }; val discard = remember { mutableStateOf(false) }; val saving = remember { mutableStateOf(false) }; val picking = remember { mutableStateOf<String?>(null) }; val err = remember { mutableStateOf<String?>(null) }; val weekPicker = remember { mutableStateOf<String?>(null) }; val drumValue = remember { mutableIntStateOf(1) }
    // Close requests are ignored while saving; with unsaved changes they raise the discard prompt
    // instead of closing.
    val requestClose = { if (!saving.value) { if (dirty) discard.value=true else onDismiss() } }
    // Copying from the existing entity, or a default one, keeps any fields this dialog does not
    // edit.
    AlertDialog(onDismissRequest=requestClose, title={ Text("学期信息") }, confirmButton={ TextButton(onClick=SemesterSaveClick(meta, onSave, semester, className, major, start, end, weeks, override, err, saving), enabled=!saving.value && dirty, ){ SemesterSaveButtonLabel(saving)(this) } }, dismissButton={ TextButton(onClick=requestClose, enabled=!saving.value){ Text("取消") } }, text={
        Column(Modifier.heightIn(max=430.dp).verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(8.dp)) {
            SettingsRow(Icons.Outlined.DateRange, "开课日期", value = start.value.ifBlank{"选择日期"}, enabled = !saving.value) { picking.value = "start" }
            SettingsRow(Icons.Outlined.CalendarMonth, "总周数", value = "${weeks.intValue} 周", enabled = !saving.value) { weekPicker.value = "total"; drumValue.intValue = weeks.intValue }
            // Turning automatic mode off seeds the override with currentWeek clamped to the total,
            // so week 20 with 18 total weeks becomes 18; maxOf keeps the range valid if the total
            // is below 1.
            Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically) { Text("自动计算当前周", Modifier.weight(1f)); Switch(checked=override.value == null, onCheckedChange={ override.value = if (it) null else currentWeek.coerceIn(1, maxOf(1, weeks.intValue)) }, enabled=!saving.value) }
            // The wheel starts at the current override, falling back to 1.
            if (override.value != null) SettingsRow(Icons.Outlined.EditCalendar, "当前周次", value = "第 ${override.value} 周", enabled = !saving.value) { weekPicker.value = "current"; drumValue.intValue = override.value ?: 1 }
            Text("自动模式按开课日期计算周次，影响课表、小组件和上课提醒。", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodySmall)
            TextButton(onClick={ details.value = !details.value }, enabled=!saving.value) { Text("详细设置") }
            // The end date can only be picked from this expandable section.
            AnimatedVisibility(details.value) { Column { OutlinedTextField(semester.value, { semester.value=it }, Modifier.fillMaxWidth(), enabled=!saving.value, singleLine=true, label={Text("学期代码")}); OutlinedTextField(className.value, { className.value=it }, Modifier.fillMaxWidth(), enabled=!saving.value, singleLine=true, label={Text("班级")}); OutlinedTextField(major.value, { major.value=it }, Modifier.fillMaxWidth(), enabled=!saving.value, singleLine=true, label={Text("专业")}); SettingsRow(Icons.Outlined.DateRange, "结束日期", value = end.value.ifBlank{"选择日期"}, enabled = !saving.value) { picking.value = "end" } } }
            // Shows the message passed to onSave's failure callback; picking a new date or week
            // clears it.
            err.value?.let { Text(it, color=MaterialTheme.colorScheme.error) }
        }
    })
    // Discarding calls onDismiss directly and does not restore the starting values.
    if (discard.value) AlertDialog(onDismissRequest={ discard.value=false }, confirmButton={ TextButton(onClick=onDismiss){ Text("放弃") } }, dismissButton={ TextButton(onClick={ discard.value=false }){ Text("继续编辑") } }, title={ Text("放弃当前修改？") })
    // A blank or unparsable stored date makes the picker open on today.
    picking.value?.let { target ->
        val initial = runCatching { LocalDate.parse(if (target == "start") start.value else end.value) }.getOrElse { LocalDate.now() }
        // DatePicker works in UTC milliseconds, so the date is converted at UTC midnight. The
        // confirm step converts back in UTC, so the calendar day does not shift.
        val dp = rememberDatePickerState(initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Confirm stays disabled until a day is selected. It stores the day as an ISO yyyy-MM-dd
        // string in the field chosen by the key.
        DatePickerDialog(onDismissRequest={ picking.value=null }, confirmButton={ TextButton(onClick={ dp.selectedDateMillis?.let { val d = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString(); if (target=="start") start.value=d else end.value=d }; err.value=null; picking.value=null }, enabled=dp.selectedDateMillis!=null){ Text("确定") } }, dismissButton={ TextButton(onClick={ picking.value=null }){ Text("取消") } }) { DatePicker(dp, showModeToggle = false) }
    }
    // The total is capped at 60 weeks. The current-week wheel is capped at the total, clamped to
    // 1..60. Confirming writes the wheel value to whichever field the key names.
    weekPicker.value?.let { target ->
        AlertDialog(
            onDismissRequest = { weekPicker.value = null }, title = { Text(if (target == "total") "总周数" else "当前周次") },
            text = { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { WheelPicker(value = drumValue.intValue, minimum = 1, maximum = if (target == "total") 60 else weeks.intValue.coerceIn(1, 60), onChange = WheelValueChangeAction(drumValue), modifier = Modifier.width(100.dp)); Text("周") } },
            confirmButton = { TextButton(onClick = WheelConfirmAction(target, drumValue, weeks, override, err, weekPicker)) { Text("确定") } },
            dismissButton = { TextButton(onClick = WheelDismissAction(weekPicker)) { Text("取消") } },
        )
    }
}
