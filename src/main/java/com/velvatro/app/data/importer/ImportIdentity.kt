/*
 * Guesses a school name and a class name from raw schedule import data, which may be a JSON
 * snapshot, an HTML page, CSV-like rows, iCalendar text or plain text. It first builds a bounded
 * search text from the input, and JSON metadata can fill both fields directly. Later sources only
 * fill fields that are still blank, so their order sets the priority: JSON meta, CSV header
 * columns, iCalendar properties, labelled fields, and finally title patterns. Each source that
 * finds a value appends a note, and the notes are joined into the result's source.
 */
package com.velvatro.app.data.importer

import org.json.JSONArray
import org.json.JSONObject

object ImportIdentity {
    fun detect(raw: String): DetectedIdentity {
        val notes = mutableListOf<String>()
        var school = ""
        var className = ""
        // If the JSON is malformed, the text falls back to empty, but any school or className
        // assigned before the failure is kept.
        val text = if (raw.trim().startsWith("{")) runCatching {
            val json = JSONObject(raw)
            // Metadata may sit under "meta" or at the top level.
            val meta = json.optJSONObject("meta") ?: json
            school = meta.optString("schoolName")
            className = meta.optString("className")
            if (school.isNotBlank() || className.isNotBlank()) notes += "课表元数据"
            val tables = json.optJSONArray("tables")
            val headings = json.optJSONArray("headings")
            val metadata = headings?.let { array -> (0 until array.length()).joinToString("\n") { array.getString(it) } }.orEmpty()
            val previewRows = mutableListOf<String>()
            tables?.let { snapshot ->
                repeat(snapshot.length().coerceAtMost(10)) { tableIndex ->
                    val rows = snapshot.getJSONArray(tableIndex)
                    repeat(rows.length().coerceAtMost(8)) { rowIndex ->
                        val cells = rows.getJSONArray(rowIndex)
                        previewRows += (0 until cells.length()).joinToString("\t") { cells.getString(it) }
                    }
                }
            }
            // The search text is the signature, then the headings, then at most 10 tables × 8 rows
            // with tab-joined cells, each part on its own line.
            listOf(json.optString("signature"), metadata, previewRows.joinToString("\n")).joinToString("\n")
        }.getOrDefault("") else when {
            "<" in raw -> {
                // For HTML, the page signature and the first 8 rows of the first 10 tables come
                // first, then up to 10,000 characters of plain text, all capped at 30,000.
                val page = HtmlTables.page(raw)
                buildString {
                    append(page.signature).append('\n')
                    append(page.tables.take(10).flatMap { it.take(8) }.joinToString("\n") { row -> row.joinToString("\t") }).append('\n')
                    append(HtmlTables.plain(raw).take(10_000))
                }.take(30_000)
            }
            else -> raw.take(30_000)
        }
        // CSV parse failures are swallowed, so the values found earlier stay as they are.
        if (TableImporter.looksLikeRows(raw)) runCatching {
            val rows = TableImporter.csv(raw)
            // The header row is the first one naming a school or class column.
            val headerIndex = rows.indexOfFirst { row ->
                row.any { it.trim() in listOf("学校", "学校名称", "schoolName") } ||
                    row.any { it.trim() in listOf("行政班", "班级", "className") }
            }
            // An index of -1 means no recognised header, so this step adds nothing.
            if (headerIndex >= 0) {
                if (school.isBlank()) school = rows.uniqueValue(headerIndex, listOf("学校", "学校名称", "schoolName"))
                if (className.isBlank()) className = rows.uniqueValue(headerIndex, listOf("行政班", "班级", "className"))
                if (school.isNotBlank() || className.isNotBlank()) notes += "CSV学校／班级列"
            }
        }
        if ("BEGIN:VCALENDAR" in raw) {
            // Only the first X-SCHOOL or X-SCHOOL-NAME line is used, and this source adds no note.
            if (school.isBlank()) school = Regex("""(?m)^X-SCHOOL(?:-NAME)?:(.+)$""").find(raw)?.groupValues?.get(1)?.trim().orEmpty()
            if (className.isBlank()) className = Regex("""(?m)^X-CLASS(?:-NAME)?:(.+)$""").find(raw)?.groupValues?.get(1)?.trim().orEmpty()
        }
        if (school.isBlank()) {
            // Matches a label, then a colon (half or full width) or a tab, and captures the value
            // up to the next tab, newline, comma or semicolon.
            school = Regex("""(?:学校(?:名称)?|高校|院校)\s*[:：\t]\s*([^\n\t,，;；]+)""")
                .find(text)?.groupValues?.get(1)?.trim().orEmpty()
            if (school.isNotBlank()) notes += "学校字段"
        }
        if (school.isBlank()) {
            school = Regex("""[\p{IsHan}]{2,24}(?:大学|学院)(?:[\p{IsHan}]{2,16}学院)?""")
                .find(text)?.value.orEmpty()
            if (school.isNotBlank()) notes += "课表标题中的高校名称（请核对）"
        }
        if (className.isBlank()) {
            // The lookbehind rejects "教学班级", so only administrative-class labels match.
            className = Regex("""(?:行政班(?:级)?|(?<!教学)班级(?:名称)?)\s*[:：\t]\s*([^\n\t,，;；]{1,80})""")
                .find(text)?.groupValues?.get(1)?.trim().orEmpty()
            if (className.isNotBlank()) notes += "行政班／班级字段"
        }
        if (className.isBlank()) {
            // For example, "软件2101班 课程表" yields "软件2101班": 1–15 Han characters or letters, 2–8
            // digits, an optional 班, then the schedule title word.
            className = Regex("""(?:^|[\n\t ])([\p{IsHan}A-Za-z]{1,15}\d{2,8}(?:班)?)\s*(?:课程表|课表)""")
                .find(text)?.groupValues?.get(1).orEmpty()
            if (className.isNotBlank()) notes += "课表标题中的班级（请核对）"
        }
        // Trailing text after whitespace that starts one of the listed words is cut, so "软件2101
        // 专业计算机" becomes "软件2101".
        return DetectedIdentity(
            schoolName = school.take(100),
            className = className
                .replace(Regex("""\s+(?:专业|学期|学号|姓名|打印).*$"""), "")
                .take(80),
            evidence = notes.joinToString("；")
        )
    }

    // Returns the column's value below the header only when every non-blank cell agrees.
    private fun List<List<String>>.uniqueValue(headerIndex: Int, keys: List<String>): String {
        val column = this[headerIndex].indexOfFirst { it.trim() in keys }
        if (column < 0) return ""
        // Rows too short to reach the column are skipped. For example, cells A, A and blank give
        // "A", while A and B give "".
        return drop(headerIndex + 1)
            .mapNotNull { it.getOrNull(column)?.trim()?.takeIf(String::isNotBlank) }
            .distinct()
            .singleOrNull().orEmpty()
    }
}
