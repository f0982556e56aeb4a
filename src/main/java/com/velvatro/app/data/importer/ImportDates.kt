/*
 * Chooses the semester's first Monday for an import, trying sources in order. It first uses
 * meta.startDate, then a calendarHint week number with that week's Monday, then the existing
 * schedule's date, and finally a season estimate. Only ISO dates that fall on a Monday are
 * accepted. Invalid JSON skips the first two sources.
 */
package com.velvatro.app.data.importer

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

object ImportDates {
    fun resolve(
        raw: String,
        semester: String,
        existing: String?,
        today: LocalDate = LocalDate.now()
    ): ImportDateChoice {
        val root = runCatching { JSONObject(raw) }.getOrNull()
        monday(root?.optJSONObject("meta")?.optString("startDate"))?.let {
            return ImportDateChoice(it, "文件中的学期日期")
        }
        root?.optJSONObject("calendarHint")?.let { hint ->
            val week = hint.optInt("week")
            monday(hint.optString("weekMonday"))?.takeIf { week in 1..60 }?.let {
                // Week 3 with weekMonday 2024-03-18 steps back two weeks to 2024-03-04.
                return ImportDateChoice(it.minusWeeks((week - 1).toLong()), "教务第${week}周与该周日期")
            }
        }
        monday(existing)?.let { return ImportDateChoice(it, "当前课表的学期日期") }
        val years = Regex("20\\d{2}").findAll(semester).map { it.value.toInt() }.toList()
        val spring = semester.contains("第二") || semester.contains("春")
        // For "2023-2024 第二", the years are [2023, 2024], so spring gives 2024 and the month is 3.
        val year = if (years.isNotEmpty()) years.first() + if (spring && years.size > 1) 1 else 0
                   else today.year - if (today.monthValue == 1) 1 else 0
        // Without a year, February through July guesses March; other months guess September.
        val month = if (spring) 3 else if (years.isNotEmpty() || today.monthValue !in 2..7) 9 else 3
        return ImportDateChoice(
            LocalDate.of(year, month, 1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
            "按学期季节估算，可在学期设置中校准", estimated = true
        )
    }

    private fun monday(raw: String?): LocalDate? = runCatching {
        // Null or non-ISO text throws here and yields null.
        LocalDate.parse(raw).takeIf { it.dayOfWeek == DayOfWeek.MONDAY }
    }.getOrNull()
}
