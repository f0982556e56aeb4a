/*
 * Maps between week numbers and calendar dates for a term of Monday-started weeks beginning at
 * firstMonday. create validates the input and may instead derive firstMonday from a current-week
 * override, and dates and weekFor both read the stored bounds.
 */
package com.velvatro.app.util

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 「第 1 周周一」与总周数，用于：
 * - 计算某日期属于第几周
 * - 将某周映射为日历日期
 */
class ScheduleCalendar private constructor(
    val firstMonday: LocalDate,
    val totalWeeks: Int
) {
    val lastDate: LocalDate get() = firstMonday.plusWeeks(totalWeeks.toLong()).minusDays(1)

    fun dates(week: Int): List<LocalDate> {
        if (week !in 1..totalWeeks) return emptyList()
        val monday = firstMonday.plusWeeks((week - 1).toLong())
        return (0..6).map { monday.plusDays(it.toLong()) }
    }

    fun weekFor(date: LocalDate): Int? {
        if (date < firstMonday || date > lastDate) return null
        // Days 0–6 after firstMonday are week 1, so a date 9 days after it gives 9/7+1 = 2.
        return (ChronoUnit.DAYS.between(firstMonday, date) / 7 + 1).toInt()
    }

    companion object {
        fun create(
            startDate: String?,
            totalWeeks: Int,
            weekOverride: Int?,
            today: LocalDate
        ): ScheduleCalendar? {
            // A missing or unparsable start date returns null, even when an override is given.
            val anchor = runCatching { LocalDate.parse(startDate) }.getOrNull() ?: return null
            if (anchor.dayOfWeek != DayOfWeek.MONDAY) return null
            val effectiveOverride = weekOverride?.takeIf { it in 1..60 }
            // 指定了当前周次时，按今天所在周倒推第 1 周周一
            val resolvedStart = when {
                // With override 3, the Monday on or before today moves back 2 weeks, so today
                // falls in week 3.
                effectiveOverride != null ->
                    today.with(java.time.temporal.TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                        .minusWeeks((effectiveOverride - 1).toLong())
                else -> anchor
            }
            return ScheduleCalendar(resolvedStart, maxOf(1, totalWeeks))
        }
    }
}
