/*
 * Draws one day's column of a timetable: a stack of empty period cells as the background grid,
 * with each course for that day overlaid as a tappable block. Blocks are positioned by absolute
 * offsets from the lane result of placeCourses and from period numbers. Content must run inside a
 * BoxWithConstraints, because block widths are derived from its maxWidth.
 */
package com.velvatro.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.theme.UiQuality
import com.velvatro.app.ui.theme.springPress

/**
 * Holds everything the column needs, and today may be null. When today equals day, every grid cell
 * gets the faint primary tint.
 */
class DayColumnContent(
    private val courses: List<CourseEntity>,
    private val day: Int,
    private val periods: Int,
    private val rowHeight: Dp,
    private val today: Int?,
    private val quality: UiQuality,
    private val onCourse: (CourseEntity) -> Unit
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Only courses whose dayOfWeek matches this column are kept, ordered by start period. The
        // placement is remembered against this list, so it is recomputed only when the filtered
        // list changes.
        val courseList = courses.filter { it.dayOfWeek == day }.sortedBy { it.startPeriod }
        val layout = remember(courseList) { placeCourses(courseList) }

        // The grid is emitted before the course blocks, so the blocks draw on top of it as
        // siblings in the same box.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            repeat(periods) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(rowHeight)
                        .border(0.5.dp, MaterialTheme.colorScheme.surface.copy(alpha = 0.45f))
                        .background(if (day == today) MaterialTheme.colorScheme.primary.copy(alpha = 0.025f) else Color.Transparent)
                )
            }
        }

        // Overlapping courses share the column width, one lane each
        layout.forEach { placed ->
            val course = placed.course
            // Width is split evenly between lanes. For example, with maxWidth 90.dp and laneCount
            // 3, each lane is 30.dp and lane 2 starts at x = 60.dp.
            val laneWidth = maxWidth / placed.laneCount
            // One interaction source per course id is shared by springPress and clickable, so a
            // single press drives both the scale and the ripple.
            val interaction = remember(course.id) { MutableInteractionSource() }
            // Periods are 1-based. With rowHeight 60.dp, startPeriod 3 and durationPeriods 2, the
            // block sits at y = 120.dp and is 120.dp tall. The outer 2.dp padding comes before
            // clip, which keeps gaps between blocks.
            Column(
                modifier = Modifier
                    .offset(x = laneWidth * placed.lane, y = rowHeight * (course.startPeriod - 1))
                    .width(laneWidth).height(rowHeight * course.durationPeriods).padding(2.dp)
                    .springPress(quality, 0.96f, interaction)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(course.colorArgb).copy(alpha = 0.22f))
                    .border(1.dp, Color(course.colorArgb).copy(alpha = 0.38f), RoundedCornerShape(10.dp))
                    .clickable(interactionSource = interaction, indication = rememberRipple()) { onCourse(course) }
                    .padding(horizontal = 4.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Multi-period blocks give the name up to three lines, and single-period blocks
                // only one.
                Text(
                    course.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = if (course.durationPeriods > 1) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 14.sp
                )
                // The location shows only on blocks spanning more than one period, and only if it
                // is not blank.
                if (course.durationPeriods > 1 && course.location.isNotBlank()) {
                    Text(
                        course.location,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 11.sp
                    )
                }
            }
        }
    }
}
