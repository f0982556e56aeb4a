/*
 * Finds the next class reminders. It scans forward day by day from today and maps each date to a
 * teaching week. It then keeps enabled courses on that weekday whose week list holds that week,
 * and sets each reminder to the period start minus the lead minutes. The scan stops after the
 * first day that yields any future reminder, and only the reminders sharing the earliest time are
 * returned.
 */
package com.velvatro.app.reminder

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.util.PeriodClock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

object ReminderPlanner {
    fun next(
        courses: List<CourseEntity>,
        meta: ScheduleMetaEntity?,
        now: ZonedDateTime,
        leadMinutes: Int,
        periodStart: (Int) -> LocalTime
    ): List<CourseAlert> {
        // A missing or unparseable date becomes null, which drops that side of the range check.
        val semesterStart = runCatching { LocalDate.parse(meta?.startDate) }.getOrNull()
        val semesterEnd = runCatching { LocalDate.parse(meta?.endDate) }.getOrNull()
        val todayMonday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val totalWeeks = (meta?.totalWeeks ?: 18).coerceIn(1, 60)
        val defaultLeadMinutes = leadMinutes.coerceIn(0, 120)
        val candidates = mutableListOf<CourseAlert>()
        // With 18 weeks the scan covers offsets 0 through 133 days, inclusive.
        for (offset in 0..totalWeeks * 7L + 7) {
            val date = now.toLocalDate().plusDays(offset)
            if ((semesterStart != null && date < semesterStart) || (semesterEnd != null && date > semesterEnd)) continue
            val weekOverride = meta?.currentWeekOverride?.takeIf { it > 0 }
            val weekNumber = when {
                // An override sets this week's number: with override 5, a date 9 days after this
                // Monday gives 5 + 1 = 6.
                weekOverride != null -> weekOverride + (java.time.temporal.ChronoUnit.DAYS.between(todayMonday, date) / 7).toInt()
                semesterStart != null -> (java.time.temporal.ChronoUnit.DAYS.between(semesterStart, date) / 7).toInt() + 1
                else -> (java.time.temporal.ChronoUnit.DAYS.between(todayMonday, date) / 7).toInt() + 1
            }
            if (weekNumber !in 1..totalWeeks) continue
            val dayCourses = courses.asSequence()
                .filter { it.enabled && it.dayOfWeek == date.dayOfWeek.value && it.startPeriod in 1..PeriodClock.COUNT && weekNumber in it.weekList() }
            dayCourses.forEach { course ->
                val startAt = ZonedDateTime.of(date, periodStart(course.startPeriod), now.zone)
                val remindAt = startAt.minusMinutes(defaultLeadMinutes.toLong())
                if (remindAt.isAfter(now)) {
                    candidates += CourseAlert(course, startAt, remindAt)
                }
            }
            // Later days are never scanned once one day yields a reminder.
            if (candidates.isNotEmpty()) break
        }
        val nearest = candidates.minOfOrNull { it.remindsAt.toInstant() } ?: return emptyList()
        return candidates.filter { it.remindsAt.toInstant() == nearest }.sortedBy { it.course.id }
    }
}
