/*
 * The week grid of the home screen: a header of seven days with their dates (today and the
 * selected date marked, a tap selects the date), a period column with start times, and one
 * DayColumnContent per day. placeCourses spreads a day's overlapping courses over lanes.
 */
package com.velvatro.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.theme.UiQuality
import java.time.LocalDate

private val weekdayNames = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Gives each course (sorted by start period) the first lane free at its start; courses that overlap,
 * directly or through others, form one group and share its lane count.
 */
internal fun placeCourses(courses: List<CourseEntity>): List<CoursePlacement> {
    val result = mutableListOf<CoursePlacement>()
    var group = mutableListOf<Pair<CourseEntity, Int>>()
    val laneEnds = mutableListOf<Int>()
    fun closeGroup() {
        group.forEach { (course, lane) -> result += CoursePlacement(course, lane, laneEnds.size) }
        group = mutableListOf()
        laneEnds.clear()
    }
    courses.sortedWith(StartPeriodComparator()).forEach { course ->
        if (laneEnds.isNotEmpty() && laneEnds.all { it < course.startPeriod }) closeGroup()
        val lane = laneEnds.indexOfFirst { it < course.startPeriod }.takeIf { it >= 0 } ?: laneEnds.size.also { laneEnds += 0 }
        laneEnds[lane] = course.endPeriod
        group += course to lane
    }
    closeGroup()
    return result
}

@Composable
internal fun WeeklyGrid(
    courses: List<CourseEntity>,
    periods: Int,
    slotTimes: Map<Int, String>,
    todayIndex: Int?,
    dates: List<LocalDate>,
    selectedDate: LocalDate,
    onSelectDate: (LocalDate) -> Unit,
    quality: UiQuality,
    onCourse: (CourseEntity) -> Unit,
) {
    val rowHeight = 64.dp
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text("节", Modifier.width(36.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.outline)
            (1..7).forEach { day ->
                val date = dates.getOrNull(day - 1)
                val marked = date != null && date == selectedDate
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (marked) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
                        .clickable(onClick = selectDateAction(date, onSelectDate)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val color = if (day == todayIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                    Text("周${weekdayNames[day - 1]}", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = color)
                    if (date != null) Text("${date.monthValue}/${date.dayOfMonth}", fontSize = 10.sp, color = color)
                }
            }
        }
        Row(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Column(Modifier.width(36.dp)) {
                (1..periods).forEach { period ->
                    Column(Modifier.height(rowHeight), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$period", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        slotTimes[period]?.let { Text(it, fontSize = 9.sp, color = MaterialTheme.colorScheme.outline) }
                    }
                }
            }
            (1..7).forEach { day ->
                BoxWithConstraints(Modifier.weight(1f).height(rowHeight * periods)) {
                    with(DayColumnContent(courses, day, periods, rowHeight, todayIndex, quality, onCourse)) { Content() }
                }
            }
        }
    }
}
