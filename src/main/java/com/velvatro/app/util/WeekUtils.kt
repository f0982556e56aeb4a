/*
 * Formatting and filtering helpers for the weekly timetable, numbering days 1 (Monday) to 7
 * (Sunday) as DayOfWeek.value does. weeksDisplay parses comma-separated week text and hands it to
 * compressWeeks, and filterCourses picks the enabled courses for a week and an optional day.
 */
package com.velvatro.app.util

import com.velvatro.app.data.model.CourseEntity
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale

object WeekUtils {
    val dayLabels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * Days outside 1..7 fall back to 周 followed by the number.
     */
    fun dayLabel(day: Int): String = dayLabels.getOrElse(day - 1) { "周$day" }

    /** 完整星期名：星期一 … 星期日 */
    fun dayLabelFull(day: Int): String {
        val dow = DayOfWeek.of(((day - 1) % 7) + 1)
        return "星期" + dow.getDisplayName(java.time.format.TextStyle.NARROW, Locale.CHINA)
    }

    fun todayOfWeek(): Int = LocalDate.now().dayOfWeek.value

    fun periodLabel(start: Int, end: Int): String {
        return if (start == end) "第${start}节" else "$start-${end}节"
    }

    /** 按连续节数计算课程格子的高度权重（最多按 6 节计） */
    fun heightWeight(periods: Int): Float = 1f + (periods.coerceIn(1, 6) - 1) * 1.15f

    /** 将周次列表压缩为展示：1-8,10-16周 */
    fun compressWeeks(weeks: List<Int>): String {
        if (weeks.isEmpty()) return ""
        val sorted = weeks.sorted()
        val ranges = mutableListOf<String>()
        var start = sorted.first()
        var prev = start
        for (w in sorted.drop(1)) {
            // A consecutive week extends the current run and a gap closes it, so 1,2,3,5 becomes
            // 1-3,5周.
            if (w == prev + 1) {
                prev = w
            } else {
                ranges.add(if (start == prev) "$start" else "$start-$prev")
                start = w
                prev = w
            }
        }
        ranges.add(if (start == prev) "$start" else "$start-$prev")
        return ranges.joinToString(",") + "周"
    }

    fun weeksDisplay(csv: String): String {
        // Blank or non-numeric entries are dropped, so text with no valid number returns an empty
        // string.
        val list = csv.split(',').mapNotNull { it.trim().toIntOrNull() }.sorted()
        if (list.isEmpty()) return ""
        return compressWeeks(list)
    }

    /** 按典型上课时间给出起始节次的大致时间 */
    fun timeHint(start: Int): String {
        val map = mapOf(1 to "08:00", 3 to "10:00", 5 to "14:00", 7 to "16:00", 9 to "19:00", 11 to "21:00")
        // Only the mapped odd periods have a hint, and any other start gives an empty string.
        return map[start] ?: ""
    }

    fun filterCourses(
        courses: List<CourseEntity>,
        week: Int,
        day: Int? = null
    ): List<CourseEntity> {
        // Disabled courses are excluded whatever their day or week, and a null day matches every
        // day.
        return courses.filter { c ->
            c.enabled &&
                (day == null || c.dayOfWeek == day) &&
                week in c.weekList()
        }
    }
}
