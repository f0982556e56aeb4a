/*
 * The native week view: the current week's grid (homeWeekContent) under a bar that steps weeks,
 * opens a date picker and the settings. Steps animate with HomeContentTransition. A tapped course
 * opens a short detail with links to its notes and to its full detail page.
 */
package com.velvatro.app.ui.home

import android.app.DatePickerDialog
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.theme.currentUiQuality
import com.velvatro.app.util.PeriodClock
import com.velvatro.app.util.ScheduleCalendar
import java.time.LocalDate

@Composable
fun HomeScreen(vm: AppViewModel, onOpenCourse: (Long) -> Unit, onOpenNotes: (Long) -> Unit, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val state = vm.homeState.collectAsState()
    val quality = currentUiQuality()
    val today = remember { mutableStateOf(LocalDate.now()) }
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    val detail = remember { mutableStateOf<CourseEntity?>(null) }
    val showCalendar = remember { mutableStateOf(false) }
    val meta = state.value.meta
    val calendar = remember(meta) { ScheduleCalendar.create(meta?.startDate, meta?.totalWeeks ?: 18, meta?.currentWeekOverride, today.value) }
    val week = state.value.currentWeek
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ vm.setWeek(week - 1) }, enabled = week > 1) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "上一周") }
            Text(
                "第 $week 周",
                Modifier.weight(1f).clickable { showCalendar.value = true },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            IconButton({ vm.setWeek(week + 1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "下一周") }
            IconButton(settingsClickAction(onOpenSettings, showCalendar)) { Icon(Icons.Filled.Settings, "设置") }
        }
        AnimatedContent(week, transitionSpec = HomeContentTransition, label = "week", content = homeWeekContent(calendar, PeriodClock.COUNT, vm, quality, state, today, selectedDate, detail))
    }
    if (showCalendar.value) {
        DisposableEffect(Unit) {
            val start = selectedDate.value
            val dialog = DatePickerDialog(context, { _, year, month, day ->
                val date = LocalDate.of(year, month + 1, day)
                selectedDate.value = date
                vm.setDay(date.dayOfWeek.value)
                calendar?.weekFor(date)?.let(vm::setWeek)
                showCalendar.value = false
            }, start.year, start.monthValue - 1, start.dayOfMonth)
            dialog.setOnDismissListener { dismissCalendarAction(showCalendar)() }
            dialog.show()
            DatePickerDisposable(dialog)
        }
    }
    detail.value?.let { course ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            title = { Text(course.name) },
            text = {
                Text(
                    listOf("第${course.startPeriod}-${course.endPeriod}节", course.location, course.teacher, course.weeksSpec)
                        .filter { it.isNotBlank() }.joinToString("\n")
                )
            },
            confirmButton = { TextButton(openCourseAction(onOpenCourse, course, detail)) { Text("完整详情") } },
            dismissButton = { TextButton(openNotesAction(onOpenNotes, course, detail)) { Text("笔记") } }
        )
    }
}
