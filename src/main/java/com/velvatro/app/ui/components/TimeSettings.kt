/*
 * Lets the user view and edit the start and end time of each timetable period, and shift a group
 * of periods by a number of minutes, with all times read from and written to PeriodClock.
 * WheelPicker wraps a platform NumberPicker so Compose state drives it and its changes flow back
 * through a callback. TimeSettings lists periods 1–11 in three groups, copies a tapped period's
 * times into saveable wheel state, and opens an edit dialog that saves through PeriodClock.set. A
 * second dialog calls PeriodClock.ripple. Both dialogs share one error message that is cleared
 * before each attempt.
 */
package com.velvatro.app.ui.components

import android.os.Build
import android.widget.NumberPicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.velvatro.app.ui.settings.SettingsDivider
import com.velvatro.app.ui.settings.SettingsGroup
import com.velvatro.app.ui.settings.SettingsRow
import com.velvatro.app.util.PeriodClock

/**
 * Wraps a platform NumberPicker as a composable whose range and value follow the Compose
 * parameters on every recomposition, while user scrolling reports the new value through onChange.
 */
@Composable
fun WheelPicker(
    value: Int,
    minimum: Int,
    maximum: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The listener is installed once in the factory, so it reads the callback through this holder
    // to always call the latest lambda rather than the one captured at creation.
    val onChangeState = rememberUpdatedState(onChange)
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    AndroidView(
        factory = { context ->
            NumberPicker(context).apply {
                minValue = minimum
                maxValue = maximum
                wrapSelectorWheel = false
                // Blocks focus to the picker's child views, so the picker does not start inline
                // text editing when touched.
                descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                setOnValueChangedListener { _, _, value -> onChangeState.value(value) }
            }
        },
        update = { picker ->
            picker.minValue = minimum
            picker.maxValue = maximum
            if (picker.value != value) picker.value = value
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) picker.setTextColor(textColor)
        },
        modifier = modifier.height(140.dp),
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TimeSettings() {
    val context = LocalContext.current
    // Changes whenever the stored timetable changes and keys the period rows below.
    val clockRevision by PeriodClock.revision.collectAsState()
    // The period number being edited, or null when the edit dialog is closed; a non-null value is
    // what shows the dialog.
    var editing by rememberSaveable { mutableStateOf<Int?>(null) }
    // These four defaults only matter until a row is tapped, which overwrites them with the stored
    // times.
    var startHour by rememberSaveable { mutableIntStateOf(8) }
    var startMinute by rememberSaveable { mutableIntStateOf(0) }
    var endHour by rememberSaveable { mutableIntStateOf(8) }
    var endMinute by rememberSaveable { mutableIntStateOf(45) }
    // Uses plain remember, unlike the other state, so the message is not saved and restored with
    // the rest.
    var error by remember { mutableStateOf<String?>(null) }
    var rippleOpen by rememberSaveable { mutableStateOf(false) }
    var rippleGroup by rememberSaveable { mutableIntStateOf(0) }
    var rippleDelay by rememberSaveable { mutableIntStateOf(5) }
    var rippleForward by rememberSaveable { mutableStateOf(true) }
    // Each group's range lists its period numbers; the ripple dialog uses only the first number of
    // the chosen range.
    val groups = listOf("上午" to 1..4, "下午" to 5..8, "晚上" to 9..11)
    Text("调整后同步用于课表、上课提醒与桌面小组件。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Rebuild the period rows whenever the stored timetable changes
    key(clockRevision) {
        groups.forEach { (title, periods) ->
            SettingsGroup(title) {
                periods.forEach { period ->
                    SettingsRow(
                        icon = Icons.Outlined.Schedule,
                        title = "第 $period 节",
                        value = "${PeriodClock.start(context, period)}—${PeriodClock.end(context, period)}",
                    ) {
                        // Loads the stored times into the wheel state before opening the dialog,
                        // so the wheels start at the current schedule rather than at the previous
                        // edit.
                        val start = PeriodClock.start(context, period)
                        val end = PeriodClock.end(context, period)
                        startHour = start.hour
                        startMinute = start.minute
                        endHour = end.hour
                        endMinute = end.minute
                        error = null
                        editing = period
                    }
                    // Draws dividers only between rows, never after the last period of a group.
                    if (period != periods.last) SettingsDivider()
                }
            }
        }
    }
    // Clears any message left from the edit dialog, because both dialogs show the same error
    // state.
    OutlinedButton(onClick = {
        error = null
        rippleOpen = true
    }) {
        Text("按某节顺延调整全天时间")
    }

    editing?.let { period ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("第 $period 节作息") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Text("开始时间")
                    ClockWheels(startHour, startMinute, { startHour = it }, { startMinute = it })
                    Text("结束时间")
                    ClockWheels(endHour, endMinute, { endHour = it }, { endMinute = it })
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // Formats as zero-padded hours and minutes, so 8 and 5 become "08:05". If
                        // set throws, the exception message is shown and the dialog stays open,
                        // because the two lines after it are skipped.
                        PeriodClock.set(context, period, "%02d:%02d".format(startHour, startMinute), "%02d:%02d".format(endHour, endMinute))
                        editing = null
                        error = null
                    }.onFailure { error = it.message }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
        )
    }

    // Group, direction and minute choices are saveable, so the dialog reopens with the last
    // selection.
    if (rippleOpen) AlertDialog(
        onDismissRequest = { rippleOpen = false },
        title = { Text("按某节顺延调整") },
        text = {
            Column {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chip index is the selection, and it indexes back into groups when the
                    // user confirms.
                    groups.forEachIndexed { index, (label, _) ->
                        FilterChip(
                            selected = rippleGroup == index,
                            onClick = {
                                rippleGroup = index
                                error = null
                            },
                            label = { Text(label) },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !rippleForward, onClick = { rippleForward = false; error = null }, label = { Text("向前") })
                    FilterChip(selected = rippleForward, onClick = { rippleForward = true; error = null }, label = { Text("向后") })
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    // Limits the shift to between 1 and 120 minutes, so a zero delta never reaches
                    // ripple.
                    WheelPicker(value = rippleDelay, minimum = 1, maximum = 120, onChange = { rippleDelay = it }, modifier = Modifier.width(100.dp))
                    Text("分钟")
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                runCatching {
                    // Picks the first period of the selected group, so index 1 gives period 5.
                    val start = groups[rippleGroup].second.first
                    // Passes a signed delta plus the direction flag: a delay of 10 gives +10
                    // forward and −10 backward.
                    PeriodClock.ripple(context, start, rippleDelay * if (rippleForward) 1 else -1, rippleForward)
                    rippleOpen = false
                    error = null
                }.onFailure { error = it.message }
            }) { Text("应用") }
        },
        dismissButton = { TextButton(onClick = { rippleOpen = false }) { Text("取消") } },
    )
}

/**
 * Shows an hour wheel limited to 0–23 and a minute wheel limited to 0–59, each reporting changes
 * through its own callback.
 */
@Composable
private fun ClockWheels(hour: Int, minute: Int, onHour: (Int) -> Unit, onMinute: (Int) -> Unit) {
    // Equal weights give the two wheels equal width, and each unit label takes only the space it
    // needs.
    Row(verticalAlignment = Alignment.CenterVertically) {
        WheelPicker(
            value = hour,
            minimum = 0,
            maximum = 23,
            onChange = onHour,
            modifier = Modifier.weight(1f),
        )
        Text("时")
        WheelPicker(
            value = minute,
            minimum = 0,
            maximum = 59,
            onChange = onMinute,
            modifier = Modifier.weight(1f),
        )
        Text("分")
    }
}
