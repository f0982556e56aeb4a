/*
 * Turns a per-user JSON snapshot into dated course occurrences, then into CourseEntity rows,
 * end-time checks and reminder alerts. read and save hold the snapshot in a file whose name comes
 * from the session's user id. occurrences is the core step: it resolves the semester week,
 * holidays, per-date overrides and period times, and every other method builds on its output.
 * Nothing is read or written while the session has no token.
 */
package com.velvatro.app.planner

import android.content.Context
import android.graphics.Color
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.reminder.CourseAlert
import com.velvatro.app.util.PeriodClock
import com.velvatro.app.util.PrivateFiles
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the stored personal schedule snapshot of the signed-in user and turns it
 * into course occurrences, [CourseEntity] objects and reminder alerts.
 * Returns null where no usable snapshot is available.
 */
object PlannerSnapshot {

    /** Uses explicit period times where given; otherwise a period starts at its default time or 10 minutes after the previous one, and lasts 45 minutes. */
    fun periodTable(schedule: JSONObject): Map<Int, Pair<String, String>> {
        // Fallback start times for periods 1 to 12. Periods beyond 12 have none and can only
        // follow the previous period's end.
        val fallbackStarts = arrayOf("08:00", "08:55", "09:55", "10:50", "13:30", "14:25", "15:20", "16:15", "18:00", "18:55", "19:50", "20:45")
        val provided = schedule.optJSONObject("periodTimes") ?: JSONObject()
        val periods = linkedMapOf<Int, Pair<String, String>>()
        for (period in 1..32) {
            val item = provided.optJSONObject(period.toString())
            if (item != null && item.optString("start").isNotBlank() && item.optString("end").isNotBlank()) {
                periods[period] = item.getString("start") to item.getString("end")
                continue
            }
            // If period 4 ends at 12:00, period 5 keeps its fallback of 13:30. If period 12 ends
            // at 21:30, period 13 becomes 21:40–22:25.
            val previousEnd = periods[period - 1]?.second?.let { raw -> runCatching { LocalTime.parse(raw) }.getOrNull() }
            val fallbackStart = fallbackStarts.getOrNull(period - 1)?.let(LocalTime::parse)
            val start = if (previousEnd != null && (fallbackStart == null || fallbackStart < previousEnd)) {
                // A 10-minute gap plus a 45-minute period must finish before midnight, or the
                // period is skipped. Once one period is skipped, later periods without explicit
                // times have no previous end to follow.
                if (previousEnd.toSecondOfDay() + 55 * 60 >= 86_400) continue
                previousEnd.plusMinutes(10)
            } else fallbackStart
            if (start == null || start.toSecondOfDay() + 45 * 60 >= 86_400) continue
            periods[period] = start.toString() to start.plusMinutes(45).toString()
        }
        return periods
    }

    /**
     * Returns null when there is no snapshot or schedule, or when the period is missing from the
     * table. key "start" picks the start time and any other key picks the end.
     */
    fun periodTime(context: Context, period: Int, key: String): String? {
        val raw = read(context) ?: return null
        val schedule = raw.optJSONObject("personal")?.optJSONObject("schedule") ?: return null
        return periodTable(schedule)[period]?.let { if (key == "start") it.first else it.second }
    }

    /**
     * Falls back to PeriodClock when the snapshot has no usable end time. The comparison uses the
     * device's default zone, not the fixed zone used by nextAlerts.
     */
    fun notEnded(context: Context, course: CourseEntity): Boolean {
        val end = periodTime(context, course.endPeriod, "end")
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: PeriodClock.end(context, course.endPeriod)
        return java.time.LocalTime.now() < end
    }

    /** Returns every course alert due at the earliest upcoming reminder time.
     * `null` means there is no usable snapshot yet; an empty list means no future alarm. */
    fun nextAlerts(context: Context, lead: Int): List<CourseAlert>? {
        val raw = read(context) ?: return null
        val zone = ZoneId.of("Asia/Shanghai")
        val now = ZonedDateTime.now(zone)
        val upcoming = buildList {
            // Scans up to 421 days ahead. Once any alert is found after at least 8 days have been
            // scanned, the search stops.
            for (offset in 0..420) {
                val date = now.toLocalDate().plusDays(offset.toLong())
                occurrences(raw, date).forEach { item ->
                    if (item.status != "normal" || item.muted || item.start.isBlank()) return@forEach
                    // A per-course reminderMinutes in details overrides lead. A value of zero or
                    // less disables reminders for that course.
                    val minutes = if (item.details.has("reminderMinutes")) item.details.optInt("reminderMinutes") else lead
                    if (minutes <= 0) return@forEach
                    // A start time that does not parse skips the occurrence.
                    val occurrenceAt = date.atTime(runCatching { java.time.LocalTime.parse(item.start) }.getOrNull() ?: return@forEach).atZone(zone)
                    val reminderAt = occurrenceAt.minusMinutes(minutes.toLong())
                    if (!reminderAt.isAfter(now)) return@forEach
                    // Pairs the occurrence with the CourseEntity from courses by title and start
                    // period. Alerts only come from normal, non-holiday occurrences, so the title
                    // has no status prefix here.
                    val course = courses(context, date)?.firstOrNull { it.name == item.title && it.startPeriod == item.course.optInt("startPeriod", 1) } ?: return@forEach
                    add(CourseAlert(course, occurrenceAt, reminderAt))
                }
                if (isNotEmpty() && offset > 7) break
            }
        }
        // Several courses can share the earliest reminder instant, so all of them are returned
        // together.
        val first = upcoming.minOfOrNull { it.remindsAt.toInstant() } ?: return emptyList()
        return upcoming.filter { it.remindsAt.toInstant() == first }
    }

    private fun file(context: Context, type: String): File {
        // The SHA-256 hex of the user id makes the file name unique per account without putting
        // the raw id in it.
        val userId = CloudSession(context).userId ?: ""
        val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "planner/$digest-$type.enc").also { it.parentFile?.mkdirs() }
    }

    /**
     * Both read and save synchronize on the object, so a read never overlaps a write.
     */
    @Synchronized fun save(context: Context, value: JSONObject, type: String = "schedule") {
        val session = CloudSession(context)
        if (!session.token.isNullOrBlank()) {
            // A schedule snapshot is ignored unless it has both "personal" and "planner".
            if (type == "schedule" && (!value.has("personal") || !value.has("planner"))) return
            PrivateFiles.write(file(context, type), value.toString().toByteArray())
        }
    }
    @Synchronized fun read(context: Context, type: String = "schedule"): JSONObject? {
        val session = CloudSession(context)
        // Returns null when the file is missing or unreadable, or when it does not parse as JSON.
        return if (session.token.isNullOrBlank()) null else runCatching { JSONObject(String(PrivateFiles.read(file(context, type)))) }.getOrNull()
    }

    fun courses(context: Context, day: LocalDate): List<CourseEntity>? {
        val raw = read(context) ?: return null
        // The entry id's hashCode is masked to a non-negative 31-bit value. weeks holds only the
        // current week number.
        return occurrences(raw, day).map { item -> CourseEntity(
            id = item.course.getString("id").hashCode().toLong() and 0x7fffffff,
            name = item.title,
            teacher = item.course.optString("teacher"),
            location = item.course.optString("location"),
            dayOfWeek = day.dayOfWeek.value,
            startPeriod = item.course.optInt("startPeriod", 1),
            endPeriod = item.course.optInt("endPeriod", 2),
            weeksCsv = item.week.toString(),
            colorArgb = runCatching { val raw = item.course.optString("color"); android.graphics.Color.parseColor(if (raw.startsWith("#")) raw else "#$raw") }.getOrDefault(0xFFD7E5CE.toInt()),
        ) }
    }

    data class Occurrence(val course: JSONObject, val date: LocalDate, val week: Int, val status: String, val muted: Boolean, val details: JSONObject, val start: String, val end: String, val holiday: Boolean) {
        /**
         * Adds a prefix for cancelled, leave or holiday. Status takes precedence over the holiday
         * flag.
         */
        val title: String get() = (when { status == "cancelled" -> "停课 · "; status == "leave" -> "请假 · "; holiday -> "假期 · "; else -> "" }) + course.optString("name")
    }

    fun occurrences(data: JSONObject, day: LocalDate, includeHoliday: Boolean = false): List<Occurrence> {
        val personal = data.optJSONObject("personal") ?: return emptyList()
        val schedule = personal.optJSONObject("schedule") ?: return emptyList()
        val meta = schedule.optJSONObject("meta") ?: return emptyList()
        val startDate = runCatching { LocalDate.parse(meta.optString("startDate")) }.getOrNull() ?: return emptyList()
        // If startDate is a Wednesday, firstMonday is two days earlier. A day 9 days after that
        // Monday falls in week 2.
        val firstMonday = startDate.minusDays((startDate.dayOfWeek.value - 1).toLong())
        val week = (ChronoUnit.DAYS.between(firstMonday, day) / 7).toInt() + 1
        // With totalWeeks 18, the default end is the Sunday of week 18. An explicit endDate
        // replaces it.
        val semesterEnd = firstMonday.plusWeeks(meta.optInt("totalWeeks", 18).toLong()).minusDays(1)
        val endDate = runCatching { LocalDate.parse(meta.optString("endDate")) }.getOrNull() ?: semesterEnd
        if (day < startDate || day > endDate || week !in 1..meta.optInt("totalWeeks", 18)) return emptyList()
        val planner = data.optJSONObject("planner") ?: JSONObject()
        val settings = planner.optJSONObject("settings")
        val holidays = settings?.optJSONArray("holidays") ?: org.json.JSONArray()
        // Holiday bounds are compared as ISO date strings, which sort the same way as the dates
        // they represent.
        val holiday = (0 until holidays.length()).any { index -> holidays.getJSONObject(index).let { day.toString() >= it.optString("start") && day.toString() <= it.optString("end") } }
        if (holiday && !includeHoliday) return emptyList()
        val entries = schedule.optJSONArray("entries") ?: JSONArray()
        val periods = periodTable(schedule)
        return 0.until(entries.length()).mapNotNull { index ->
            val course = entries.getJSONObject(index)
            val entryWeeks = course.optJSONArray("weeks") ?: JSONArray()
            if (!course.optBoolean("enabled", true) || course.optInt("dayOfWeek") != day.dayOfWeek.value || (entryWeeks.length() != 0 && (0 until entryWeeks.length()).none { entryWeeks.optInt(it) == week })) return@mapNotNull null
            val id = course.getString("id")
            // Overrides are keyed by "id@yyyy-MM-dd", so a change applies to a single date.
            val patch = planner.optJSONObject("overrides")?.optJSONObject("$id@$day") ?: JSONObject()
            if (patch.optBoolean("hidden")) return@mapNotNull null
            val merged = JSONObject(course.toString())
            // Only these display fields are copied into the entry. status, muted and hidden are
            // read from the patch itself.
            patch.keys().forEach { key -> if (key in listOf("name", "teacher", "location", "startPeriod", "endPeriod", "color")) merged.put(key, patch.get(key)) }
            val details = planner.optJSONObject("details")?.optJSONObject(id) ?: JSONObject()
            val start = merged.optInt("startPeriod", 1); val finish = merged.optInt("endPeriod", start)
            // start or end is an empty string when its period is missing from the table.
            // nextAlerts skips occurrences with an empty start.
            Occurrence(merged, day, week, patch.optString("status", "normal"), patch.optBoolean("muted"), details, periods[start]?.first.orEmpty(), periods[finish]?.second.orEmpty(), holiday)
        }.sortedBy { it.start }
    }
}
