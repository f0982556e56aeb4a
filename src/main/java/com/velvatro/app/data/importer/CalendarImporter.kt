/*
 * Turns iCalendar (ICS) text into an ImportBatch of timetable courses. parse unfolds continuation
 * lines, collects each VEVENT block as a list of properties, and records every RECURRENCE-ID
 * occurrence per UID in a first pass. It then hands each non-cancelled event to processEvent,
 * which matches its start and end times to bell sections, expands RRULE, RDATE and EXDATE into
 * term dates, and adds one course per weekday with week numbers. A failing event becomes a
 * numbered message instead of stopping the batch, and all times are compared in Asia/Shanghai.
 */
package com.velvatro.app.data.importer

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object CalendarImporter {
    /**
     * Every parsed time is shifted into this zone before it is compared with bell times. It is
     * also used when a value has neither a trailing Z nor a TZID.
     */
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val dayCodes = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")

    /**
     * For "DTSTART;TZID=Asia/Shanghai:20240902T080000", key is DTSTART, params is
     * TZID=Asia/Shanghai and value is 20240902T080000; params is empty when there is no ';'.
     */
    private data class Property(val key: String, val params: String, val value: String)

    private fun String.unescape(): String = replace("\\n", "\n", true)
        .replace("\\,", ",")
        .replace("\\;", ";")
        .replace("\\\\", "\\")

    /**
     * Date-only values have no clock time to match against bells, so they are rejected. The
     * pattern is chosen by length: "20240902T0800" (13 characters) has no seconds. A value such as
     * "20240902T000000Z" is read as UTC and becomes 08:00 local.
     */
    private fun dateTime(p: Property): ZonedDateTime {
        if (p.params.split(';').any { it.equals("VALUE=DATE", true) } || !p.value.contains('T')) throw IllegalArgumentException("全天事件没有上课时间，不能映射节次")
        val raw = p.value.trim()
        val utc = raw.endsWith('Z')
        val formatter = DateTimeFormatter.ofPattern(if (raw.removeSuffix("Z").length == 13) "yyyyMMdd'T'HHmm" else "yyyyMMdd'T'HHmmss")
        val sourceZone = if (utc) ZoneOffset.UTC else Regex("TZID=([^;:]+)", RegexOption.IGNORE_CASE).find(p.params)?.groupValues?.get(1)?.trim('"')?.let(ZoneId::of) ?: zone
        return LocalDateTime.parse(raw.removeSuffix("Z"), formatter).atZone(sourceZone).withZoneSameInstant(zone)
    }

    fun parse(raw: String, options: ImportOptions): ImportBatch {
        if (options.bells.isEmpty()) throw IllegalArgumentException("ICS导入需要先在设置中确认学校作息时间")
        // Joins folded lines, where a line break is followed by a space or tab, before splitting.
        // Line endings are normalised first so that CRLF folds also match.
        val lines = raw.replace("\r\n", "\n").replace('\r', '\n').replace(Regex("\n[ \t]"), "").lines()
        val vevents = mutableListOf<List<Property>>()
        var current: MutableList<Property>? = null
        for (line in lines) {
            when {
                // A second BEGIN:VEVENT before END:VEVENT is rejected. Lines outside an event, or
                // without a colon, are ignored. Lines of nested components inside a VEVENT are
                // added to that event.
                line.trim().equals("BEGIN:VEVENT", true) -> { current?.let { throw IllegalArgumentException("ICS事件嵌套无效") }; current = mutableListOf() }
                line.trim().equals("END:VEVENT", true) -> { current?.let(vevents::add); current = null }
                current != null && line.contains(':') -> {
                    val left = line.substringBefore(':')
                    current!!.add(Property(left.substringBefore(';').uppercase(), left.substringAfter(';', ""), line.substringAfter(':')))
                }
            }
            // The event count is checked after every line, which bounds how much a single file can
            // produce.
            if (vevents.size > 3000) throw IllegalArgumentException("")
        }
        // A VEVENT still open at end of input fails the whole parse.
        if (current != null) throw IllegalArgumentException("")

        val messages = mutableListOf<String>()
        val courses = mutableListOf<ImportedCourse>()
        // Occurrences replaced by RECURRENCE-ID events, keyed by UID
        val overridden = mutableMapOf<String, MutableSet<LocalDateTime>>()
        // This pass must complete before events are processed, so a master event sees overrides
        // that appear anywhere in the file. Overrides with unparsable times are skipped, and
        // events without a UID share the empty key.
        vevents.forEach { event ->
            val uid = event.findProperty("UID")?.value.orEmpty()
            event.findProperty("RECURRENCE-ID")?.let { runCatching { dateTime(it).toLocalDateTime() }.getOrNull()?.let { value -> overridden.getOrPut(uid) { mutableSetOf() }.add(value) } }
        }
        vevents.forEachIndexed { index, event ->
            if (event.findProperty("STATUS")?.value.equals("CANCELLED", true)) return@forEachIndexed
            // Messages carry the 1-based event position, so later events still import when one
            // fails.
            try { processEvent(index + 1, event, options, messages, courses, overridden) } catch (error: Exception) { messages += "${index + 1}${error.message}" }
        }
        if (vevents.isEmpty()) messages += "ICS中没有VEVENT课程事件"
        // distinctBy keeps the first course for each key.
        return ImportBatch(courses.distinctBy { it.key() }, messages, "日历")
    }

    private fun processEvent(index: Int, event: List<Property>, options: ImportOptions, messages: MutableList<String>, courses: MutableList<ImportedCourse>, overridden: Map<String, Set<LocalDateTime>>) {
        val name = event.findProperty("SUMMARY")?.value.orEmpty().unescape()
        val start = dateTime(event.findProperty("DTSTART") ?: error(""))
        val end = dateTime(event.findProperty("DTEND") ?: error("缺少DTEND，不能确定结束节次"))
        if (start.toLocalDate() != end.toLocalDate() || !end.isAfter(start)) throw IllegalArgumentException("跨天或起止时间无效")
        // Times must equal bell boundaries exactly. With bells 1 (08:00–08:45) and 2
        // (08:50–09:35), an event from 08:00 to 09:35 maps to sections 1–2.
        val first = options.bells.firstOrNull { it.start == start.toLocalTime() } ?: error("${start.toLocalTime()}不匹配作息，请在作息设置中调整")
        val last = options.bells.lastOrNull { it.end == end.toLocalTime() } ?: error("${end.toLocalTime()}不匹配作息，请在作息设置中调整")
        if (first.section > last.section) throw IllegalArgumentException("作息节次顺序无效")

        val dates = mutableSetOf<LocalDate>()
        val rrule = event.findProperty("RRULE")?.value?.split(';')?.associate { it.substringBefore('=').uppercase() to it.substringAfter('=') }
        // This is the last day of the term: a start of 2024-09-02 with 18 weeks gives 2025-01-05.
        val periodEnd = options.startDate.plusWeeks(options.totalWeeks.toLong()).minusDays(1)
        if (rrule == null) dates += start.toLocalDate() else {
            if (rrule["FREQ"] != "WEEKLY") throw IllegalArgumentException("仅支持每周重复课表，当前RRULE=${rrule["FREQ"]}")
            rrule.keys.forEach { if (it !in setOf("FREQ", "INTERVAL", "BYDAY", "COUNT", "UNTIL", "WKST")) throw IllegalArgumentException("包含暂不支持的重复规则字段") }
            if (rrule["WKST"] !in listOf(null, "MO")) throw IllegalArgumentException("暂只支持周一开始的重复规则")
            // A non-numeric INTERVAL or COUNT throws here and is reported as this event's message.
            val interval = rrule["INTERVAL"]?.toInt() ?: 1
            if (interval !in 1..60) throw IllegalArgumentException("重复间隔无效")
            // Codes map to 1 for Monday through 7 for Sunday. Without BYDAY, the weekday of
            // DTSTART is used. Ordinal forms such as "1MO" are not in the list and fail.
            val weekdays = (rrule["BYDAY"]?.split(',') ?: listOf(dayCodes[start.dayOfWeek.value - 1])).map { day -> dayCodes.indexOf(day).takeIf { it >= 0 }?.plus(1) ?: throw IllegalArgumentException("$day") }
            val count = rrule["COUNT"]?.toInt() ?: Int.MAX_VALUE
            if (count <= 0) throw IllegalArgumentException("")
            // A date-only UNTIL covers that whole day. Otherwise, a value without Z is read in the
            // default zone.
            val until = rrule["UNTIL"]?.let { if (it.length == 8) LocalDate.parse(it, DateTimeFormatter.BASIC_ISO_DATE).atTime(LocalTime.MAX).atZone(zone) else dateTime(Property("UNTIL", "", it)) }
            // Weeks are counted from the Monday of the start week, so INTERVAL=2 keeps weeks 0, 2,
            // 4 and so on.
            val eventWeekStart = start.toLocalDate().minusDays((start.dayOfWeek.value - 1).toLong())
            // Limits the day-by-day walk below to roughly ten years of dates.
            if (java.time.temporal.ChronoUnit.DAYS.between(start.toLocalDate(), periodEnd) > 3660) throw IllegalArgumentException("日历起始时间距离学期超过10年")
            val matched = generateSequence(start.toLocalDate()) { it.plusDays(1) }
                .takeWhile { !it.isAfter(periodEnd) }
                .filter { candidate ->
                    val candidateWeekStart = candidate.minusDays((candidate.dayOfWeek.value - 1).toLong())
                    java.time.temporal.ChronoUnit.WEEKS.between(eventWeekStart, candidateWeekStart) % interval == 0L &&
                        candidate.dayOfWeek.value in weekdays && until?.let { candidate.atTime(start.toLocalTime()).atZone(zone).isAfter(it) } != true
                }
                .take(count)
            dates += matched
        }
        // RDATE values use the RDATE's own params. A date-only RDATE is rejected by dateTime.
        event.filter { it.key == "RDATE" }.forEach { rdate ->
            rdate.value.split(',').forEach { dates += dateTime(rdate.copy(value = it)).toLocalDate() }
        }
        // Exclusions compare dates only, so an EXDATE removes that whole day.
        val excludedDates = event.filter { it.key == "EXDATE" }.flatMap { exdate -> exdate.value.split(',').map { dateTime(exdate.copy(value = it)).toLocalDate() } }.toSet()
        val uid = event.findProperty("UID")?.value.orEmpty()
        // The master event skips dates that a RECURRENCE-ID event replaces at the same time
        val overriddenDays = if (event.findProperty("RECURRENCE-ID") != null) emptySet() else overridden[uid].orEmpty().filter { it.toLocalTime() == start.toLocalTime() }.map { it.toLocalDate() }.toSet()
        val usable = dates.filter { !it.isBefore(options.startDate) && !it.isAfter(periodEnd) && it !in excludedDates && it !in overriddenDays }
        // X-TEACHER wins. Otherwise, the first teacher label in DESCRIPTION supplies the text up
        // to the end of that line.
        val teacher = event.findProperty("X-TEACHER")?.value ?: Regex("(?:任课教师|授课教师|教师|老师)\\s*[:：]\\s*([^\\n]+)").find((event.findProperty("DESCRIPTION")?.value ?: "").unescape())?.groupValues?.get(1).orEmpty()
        usable.groupBy { it.dayOfWeek.value }.forEach { (day, days) ->
            val weeks = days.map { (java.time.temporal.ChronoUnit.DAYS.between(options.startDate, it) / 7 + 1).toInt() }.distinct().sorted()
            courses += ImportedCourse(name, teacher.unescape(), (event.findProperty("LOCATION")?.value ?: "").unescape(), day, first.section, last.section, weeks, options.semesterId).checked()
        }
        // The event still succeeds, but no course is added for it.
        if (usable.isEmpty()) messages += "${index}${name}」在本学期内没有有效上课日期"
    }

    /**
     * Only the first property with the key is returned; later duplicates are ignored.
     */
    private fun List<Property>.findProperty(key: String): Property? = firstOrNull { it.key == key }
}
