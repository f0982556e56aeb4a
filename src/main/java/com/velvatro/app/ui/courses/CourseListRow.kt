/*
 * One course in the course list: colour dot, name, day and periods, place and teacher, with buttons
 * for its notes, its colour and deleting it; tapping the row opens the course. CourseCardContent is
 * the same row inside a card of CourseListBlock, where the view model also drives the enabled switch.
 * Also the index-based item key for that block and the day/period pickers of the course form.
 */
package com.velvatro.app.ui.courses

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.components.WheelPicker
import com.velvatro.app.util.PeriodClock

private val dayNames = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

@Composable
internal fun CourseListRow(course: CourseEntity, onOpen: () -> Unit, onNotes: () -> Unit, onEditColor: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) { CourseRowBody(course, onOpen, onNotes, onEditColor, onDelete, null) }
}

@Composable
internal fun CourseCardContent(
    entity: CourseEntity,
    vm: AppViewModel,
    onOpen: (Long) -> Unit,
    onNotes: (Long) -> Unit,
    colorTargetState: MutableState<Long?>,
    deleteTargetState: MutableState<Long?>
) = CourseRowBody(entity, OpenCourseAction(onOpen, entity), NotesAction(onNotes, entity), { colorTargetState.value = entity.id }, { deleteTargetState.value = entity.id }, CourseEnabledToggle(vm, entity))

@Composable
private fun CourseRowBody(course: CourseEntity, onOpen: () -> Unit, onNotes: () -> Unit, onEditColor: () -> Unit, onDelete: () -> Unit, onEnabledChange: ((Boolean) -> Unit)?) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(12.dp).clip(CircleShape).background(Color(course.colorArgb)))
            Text(course.name, Modifier.weight(1f).padding(start = 8.dp), fontWeight = FontWeight.SemiBold)
            if (onEnabledChange != null) Switch(course.enabled, onEnabledChange)
        }
        Text(
            "${dayNames.getOrElse(course.dayOfWeek - 1) { "周${course.dayOfWeek}" }} 第${course.startPeriod}-${course.endPeriod}节" +
                listOf(course.location, course.teacher).filter { it.isNotBlank() }.joinToString("") { " · $it" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onNotes) { Text("笔记") }
            TextButton(onClick = onEditColor) { Text("颜色") }
            TextButton(onClick = onDelete) { Text("删除") }
        }
    }
}

/** Index-based key lookup for lazy items, like [LazyItemContentType]. */
internal class LazyItemKey(private val key: (CourseEntity) -> Any, private val items: List<CourseEntity>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/** Every course row has the same content type. */
internal object CourseEntityContentTypeSelector : (CourseEntity) -> Any? {
    override fun invoke(course: CourseEntity): Any? = null
}

/** Day of week (1 = Monday) and first and last period of a course, each on a wheel. */
@Composable
internal fun CourseTimeFields(day: Int, onDay: (Int) -> Unit, start: Int, onStart: (Int) -> Unit, end: Int, onEnd: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        listOf(Triple("星期", day to onDay, 7), Triple("开始节", start to onStart, PeriodClock.COUNT), Triple("结束节", end to onEnd, PeriodClock.COUNT)).forEach { (label, field, max) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, style = MaterialTheme.typography.labelMedium)
                WheelPicker(field.first, 1, max, field.second, Modifier.width(72.dp))
            }
        }
    }
}
