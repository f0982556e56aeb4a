/*
 * Parses timetable text for the import screen by its form: iCalendar, an HTML page, rows under a
 * header (CSV/TSV), or the text and JSON forms that ScheduleParser reads. The school and class
 * found in the text fill what the parser left blank.
 */
package com.velvatro.app.data.importer

import com.velvatro.app.data.parser.ScheduleParser
import org.json.JSONObject

object TimetableImport {
    fun parse(raw: String, options: ImportOptions): ImportBatch {
        val text = raw.trim()
        val batch = when {
            text.startsWith("BEGIN:VCALENDAR", true) -> CalendarImporter.parse(text, options)
            text.startsWith("<") -> AdapterRegistry.parse(HtmlTables.page(text), options)
            // The academic page reader (AcademicBrowserActivity) hands the page over as JSON tables.
            text.startsWith("{") && JSONObject(text).has("tables") -> AdapterRegistry.parse(JSONObject(text).let { page ->
                val tables = page.getJSONArray("tables")
                PageData(page.optString("url"), page.optString("signature"), (0 until tables.length()).map { t ->
                    tables.getJSONArray(t).let { rows -> (0 until rows.length()).map { r -> rows.getJSONArray(r).let { c -> (0 until c.length()).map(c::getString) } } }
                })
            }, options)
            TableImporter.looksLikeRows(text) -> TableImporter.parse(TableImporter.csv(text), options, "表格")
            else -> ImportBatch(ScheduleParser.parseText(text).courses.map {
                ImportedCourse(it.name, it.teacher, it.location, it.dayOfWeek, it.startPeriod, it.endPeriod, it.weeks, options.semesterId)
            }, source = "文本")
        }
        val identity = ImportIdentity.detect(raw)
        return batch.copy(
            schoolName = batch.schoolName.ifBlank { identity.schoolName },
            className = batch.className.ifBlank { identity.className },
            identityEvidence = batch.identityEvidence.ifBlank { identity.evidence },
        )
    }
}
