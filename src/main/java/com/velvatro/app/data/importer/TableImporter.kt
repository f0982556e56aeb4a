/*
 * Turns spreadsheet or CSV text into ImportedCourse records for one semester. csv splits raw text
 * into rows of cells, and looksLikeRows cheaply checks whether a header is present. parse then
 * picks one of three layouts: a flat table whose header row has name and day columns, a vertical
 * table with day, sections and a detail column, or a weekday-by-period grid handled by matrix.
 * Free-text cells go through courseBlock, and through mobileCourse for the mobile grid, to pull
 * out name, teacher, room, sections and weeks. Each path collects per-row error messages instead
 * of stopping and returns an ImportBatch deduplicated by key.
 */
package com.velvatro.app.data.importer

import com.velvatro.app.data.parser.ScheduleParser
import java.text.Normalizer

object TableImporter {
    /**
     * Header cells are compared after normalization with exact list membership, so every alias
     * must already be lowercase and contain no spaces, underscores or colons; a cell "Course
     * Name:" becomes "coursename" and matches "name".
     */
    private val aliases = mapOf(
        "name" to listOf("课程名称", "课程名", "科目", "name", "coursename", "kcmc"),
        "teacher" to listOf("教师", "任课教师", "授课教师", "teacher", "jsxm", "xm"),
        "room" to listOf("教室", "上课地点", "地点", "classroom", "location", "cdmc", "jsmc"),
        "day" to listOf("星期", "星期几", "周几", "dayofweek", "weekday", "xqj"),
        "start" to listOf("开始节次", "起始节次", "开始节", "startsection", "startperiod"),
        "end" to listOf("结束节次", "结束节", "endsection", "endperiod"),
        "sections" to listOf("节次", "上课节次", "sections", "jcor"),
        "weeks" to listOf("周次", "上课周次", "weeks", "weeksspec", "zcd", "zc"),
    )

    /**
     * Lowercases, then strips whitespace, underscores and both ASCII and full-width colons.
     */
    private fun normalized(s: String) = s.trim().lowercase().replace(Regex("[\\s_：:]"), "")
    /**
     * Maps each alias key to the first matching column index, or -1 when none matches; callers
     * test for presence with >= 0.
     */
    private fun header(row: List<String>) = aliases.mapValues { (_, names) ->
        row.indexOfFirst { cell -> normalized(cell) in names }
    }

    /**
     * Only the first eight lines are checked, and each line is split on all three delimiters at
     * once with no quote handling, so this is a rough test that does not use csv.
     */
    fun looksLikeRows(text: String): Boolean = text.lineSequence().take(8).any { line ->
        val map = header(line.split(',', '\t', ';'))
        map.getValue("name") >= 0 && map.getValue("day") >= 0
    }

    fun csv(raw: String): List<List<String>> {
        // Strips a byte-order mark and folds CRLF and lone CR into LF, so the loop below only has
        // to recognise '\n' as a row break.
        val s = raw.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val first = s.lineSequence().firstOrNull().orEmpty()
        // The delimiter is chosen from the first line only, and ties go to comma; "a;b;c,d" has
        // two semicolons against one comma and picks ';'.
        val delimiter = when {
            first.count { it == '\t' } > first.count { it == ',' } -> '\t'
            first.count { it == ';' } > first.count { it == ',' } -> ';'
            else -> ','
        }
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var index = 0
        while (index < s.length) {
            val char = s[index]
            when {
                // Inside a quoted cell a doubled quote gives one literal quote, and the extra
                // index++ skips the second one.
                char == '"' && quoted && index + 1 < s.length && s[index + 1] == '"' -> {
                    cell.append('"')
                    index++
                }

                // A quote opens quoting only at the start of a cell; a quote in the middle of an
                // unquoted cell falls through to the else branch and is kept as text.
                char == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
                char == delimiter && !quoted -> {
                    row += cell.toString()
                    cell.clear()
                }

                char == '\n' && !quoted -> {
                    row += cell.toString()
                    cell.clear()
                    // Rows whose cells are all blank are dropped, and toList copies the row
                    // because the same buffer is cleared and reused.
                    if (row.any(String::isNotBlank)) rows += row.toList()
                    row.clear()
                }

                else -> cell.append(char)
            }
            // Checked after every character, so the error is raised once a 3001st row or an 81st
            // cell is collected.
            if (rows.size > 3000 || row.size > 80) throw IllegalArgumentException("表格超过3000行或80列")
            index++
        }
        // An unclosed quote at end of input is rejected; otherwise the last line, which may lack a
        // trailing newline, is flushed below.
        require(!quoted) { "CSV引号未闭合，请检查文件" }
        row += cell.toString()
        if (row.any(String::isNotBlank)) rows += row.toList()
        return rows
    }

    /**
     * Returns 1..7 for headings such as "星期三" or "周3(9/2)". NFKC folds full-width digits and
     * brackets, and invisible characters are removed. The day character must end the text or be
     * followed by a date-like character, so "周次" and "周一到" give null.
     */
    private fun weekdayHeading(value: String): Int? {
        val text = Normalizer.normalize(value, Normalizer.Form.NFKC)
            .replace(Regex("[\\s\\u00ad\\u200b-\\u200f\\u202a-\\u202e\\u2060\\ufeff]"), "")
        val token = Regex("^(?:星期|周|礼拜)([一二三四五六日天1-7])(?:$|[（(0-9/\\-.年月日])")
            .find(text)?.groupValues?.get(1) ?: return null
        return token.toIntOrNull() ?: ImportValues.day(token)
    }

    fun parse(
        rows: List<List<String>>,
        options: ImportOptions,
        source: String,
        mobileZhengfang: Boolean = false,
    ): ImportBatch {
        // Uses the first row that has both a name and a day column; earlier rows such as titles
        // are ignored.
        val headerRow = rows.indexOfFirst { row ->
            val map = header(row)
            map.getValue("name") >= 0 && map.getValue("day") >= 0
        }
        // Without such a header, the vertical layout needs day and sections columns plus a
        // 课表信息/课程信息 column; any other input is treated as a grid.
        if (headerRow < 0) {
            val verticalHeader = rows.indexOfFirst { row ->
                val map = header(row)
                map.getValue("day") >= 0 && map.getValue("sections") >= 0 &&
                    row.any { normalized(it) in listOf("课表信息", "课程信息") }
            }
            if (verticalHeader >= 0) {
                val map = header(rows[verticalHeader])
                val detailColumn = rows[verticalHeader].indexOfFirst { normalized(it) in listOf("课表信息", "课程信息") }
                val imported = mutableListOf<ImportedCourse>()
                val errors = mutableListOf<String>()
                rows.drop(verticalHeader + 1).forEachIndexed { index, row ->
                    val cell = row.getOrNull(detailColumn).orEmpty()
                    if (cell.isBlank()) return@forEachIndexed
                    try {
                        // Whitespace is removed from the day text. The sections cell may hold
                        // several lines, and the first line that parses wins; if none does, range
                        // is null and courseBlock must find sections inside the detail cell.
                        val day = ImportValues.day(row.getOrNull(map.getValue("day")).orEmpty().replace(Regex("\\s"), ""))
                        val range = row.getOrNull(map.getValue("sections")).orEmpty().lines()
                            .firstNotNullOfOrNull { line -> runCatching { ImportValues.sections(line) }.getOrNull() }
                        imported += courseBlock(cell, day, range, options).checked()
                    } catch (e: Exception) {
                        // Reported rows are 1-based and count the header: with the header at index
                        // 0, the first data row is 第2行.
                        errors += "第${verticalHeader + index + 2}行：${e.message}"
                    }
                }
                return ImportBatch(imported.distinctBy(ImportedCourse::key), errors, source)
            }
            return matrix(rows, options, source, mobileZhengfang)
        }
        val map = header(rows[headerRow])
        val parsed = mutableListOf<ImportedCourse>()
        val errors = mutableListOf<String>()
        rows.drop(headerRow + 1).forEachIndexed { index, row ->
            if (row.all(String::isBlank)) return@forEachIndexed
            try {
                // Returns "" for an absent column (index -1) or a short row, so optional columns
                // such as teacher simply come out blank.
                fun cell(key: String): String {
                    val column = map.getValue(key)
                    return if (column in row.indices) row[column].trim() else ""
                }
                // Separate start/end columns take priority over a combined sections column; a
                // blank end means one period, so start "3" becomes "3-3".
                val sections = if (cell("start").isNotBlank()) {
                    val end = cell("end").ifBlank { cell("start") }
                    ImportValues.sections("${cell("start")}-$end")
                } else {
                    ImportValues.sections(cell("sections"))
                }
                parsed += ImportedCourse(
                    cell("name"),
                    cell("teacher"),
                    cell("room"),
                    ImportValues.day(cell("day")),
                    sections.first,
                    sections.last,
                    ImportValues.weeks(cell("weeks")),
                    options.semesterId,
                ).checked()
            } catch (e: Exception) {
                errors += "第${headerRow + index + 2}行：${e.message}"
            }
        }
        // distinctBy keeps the first course for each key and silently drops later duplicates.
        return ImportBatch(parsed.distinctBy(ImportedCourse::key), errors, source)
    }

    private fun matrix(
        rows: List<List<String>>,
        options: ImportOptions,
        source: String,
        mobileZhengfang: Boolean,
    ): ImportBatch {
        val allCourses = mutableListOf<ImportedCourse>()
        val errors = mutableListOf<String>()
        // Maps grid column index to weekday. It is replaced whenever a row holds at least two
        // weekday headings, so one sheet may contain several headed blocks; rows before the first
        // heading row are skipped.
        var columns = emptyMap<Int, Int>()
        rows.forEachIndexed { rowIndex, row ->
            val nextColumns = linkedMapOf<Int, Int>()
            row.forEachIndexed { column, value -> weekdayHeading(value)?.let { nextColumns[column] = it } }
            if (nextColumns.size >= 2) {
                columns = nextColumns
                return@forEachIndexed
            }
            if (columns.isEmpty()) return@forEachIndexed
            // Columns left of the first weekday column are treated as period labels; the first
            // line there that parses becomes the fallback range for cells without section text.
            val labelLimit = columns.keys.minOrNull() ?: 0
            val periodRow = row.take(labelLimit).firstNotNullOfOrNull { cell ->
                cell.lines().firstNotNullOfOrNull { line -> runCatching { ImportValues.sections(line) }.getOrNull() }
            }
            columns.forEach { (column, day) ->
                val cell = row.getOrNull(column).orEmpty()
                // A cell counts only if it mentions numbered weeks or periods, which skips empty
                // cells and plain labels.
                if (!cell.contains(Regex("""\d.*周|周次|\d.*节""")) ) return@forEach
                val blocks = if (mobileZhengfang) {
                    mobileBlocks(cell)
                } else {
                    // Outside the mobile layout, one cell may hold several courses separated by
                    // blank lines or by runs of three or more dashes or equals signs.
                    cell.split(Regex("\n\\s*\n|(?:-{3,}|={3,})")).filter(String::isNotBlank)
                }
                blocks.forEach { block ->
                    try {
                        allCourses += (if (mobileZhengfang) {
                            mobileCourse(block, day, periodRow, options)
                        } else {
                            courseBlock(block, day, periodRow, options)
                        }).checked()
                    } catch (e: Exception) {
                        // Both row and column are reported 1-based.
                        errors += "第${rowIndex + 1}行第${column + 1}列：${e.message}"
                    }
                }
            }
        }
        // Merge adjacent or overlapping periods of the same course into one entry.
        val courses = allCourses.groupBy { listOf(it.name, it.teacher, it.classroom, it.dayOfWeek, it.weeks, it.semesterId) }
            .flatMap { (_, courses) ->
                courses.sortedBy { it.startSection }.fold(mutableListOf<ImportedCourse>()) { result, course ->
                    val previous = result.lastOrNull()
                    // Within a group, a course that starts on or right after the previous end
                    // extends it: 1-2 and 3-4 become 1-4, while 1-2 and 4-5 stay separate. Weeks
                    // are part of the group key, so different week sets never merge.
                    if (previous != null && course.startSection <= previous.endSection + 1) {
                        result[result.lastIndex] = previous.copy(endSection = maxOf(previous.endSection, course.endSection))
                    } else {
                        result += course
                    }
                    result
                }
            }.distinctBy(ImportedCourse::key)
        return ImportBatch(courses, errors, source)
    }

    /**
     * A block ends at each line that contains 周 and parses as weeks; trailing lines with no such
     * line still form a final block.
     */
    private fun mobileBlocks(cell: String): List<String> {
        val blocks = mutableListOf<String>()
        val current = mutableListOf<String>()
        cell.lines().map(String::trim).filter(String::isNotBlank).forEach { line ->
            current += line
            if (line.contains('周') && runCatching { ImportValues.weeks(line) }.isSuccess) {
                blocks += current.joinToString("\n")
                current.clear()
            }
        }
        if (current.isNotEmpty()) blocks += current.joinToString("\n")
        return blocks
    }

    /**
     * Fills a blank classroom or teacher from unlabeled lines between the course name and the
     * weeks line.
     */
    private fun mobileCourse(block: String, day: Int, period: IntRange?, options: ImportOptions): ImportedCourse {
        val parsed = courseBlock(block, day, period, options)
        val lines = block.lines().map(String::trim).filter(String::isNotBlank)
        val weekIndex = lines.indexOfFirst { it.contains('周') && runCatching { ImportValues.weeks(it) }.isSuccess }
        val prefixLines = lines.take(if (weekIndex < 0) lines.size else weekIndex)
        val labels = prefixLines.drop(1).filter { line ->
            !Regex("""[()（）\d-]+""").matches(line) && !Regex("""\d{1,2}:\d{2}(?::\d{2})?""").matches(line)
        }
        // Applies only when exactly two lines remain after dropping the name line and lines made
        // only of digits, brackets and dashes or clock times, and neither contains a colon; the
        // first is taken as room, the second as teacher.
        if (labels.size != 2 || labels.any { it.contains(Regex("[:：]")) }) return parsed
        return parsed.copy(
            classroom = parsed.classroom.ifBlank { labels[0] },
            teacher = parsed.teacher.ifBlank { labels[1] },
        )
    }

    fun courseBlock(raw: String, day: Int, fallback: IntRange?, options: ImportOptions): ImportedCourse {
        val text = raw.replace('\u00a0', ' ').trim()
        // Puts a line break before each known label followed by a colon, so "教师:X 教室:A101" becomes
        // two lines and labeled, which reads to end of line, does not absorb the next field.
        val prepared = text.replace(Regex("([^\\n])(?=(?:上课周次|周次|周数|任课教师|授课教师|教师|上课地点|教室|校区|教学班)\\s*[:：])"), "$1\n")
        // Text containing "/(" is handed to ScheduleParser with 1 to 2 as the default range; zero
        // or several parsed courses both throw.
        if ("/(" in prepared) {
            val course = ScheduleParser.parseCourseBlock(prepared, day, fallback?.let { it.first to it.last } ?: (1 to 2), linkedMapOf())
                .singleOrNull() ?: throw IllegalArgumentException("同一单元格存在多门课程，请分段后导入")
            return ImportedCourse(course.name, course.teacher, course.location, course.dayOfWeek, course.startPeriod, course.endPeriod, course.weeks, options.semesterId)
        }
        // Returns the text after the first matching label and colon up to the end of that line, or
        // "" when absent.
        fun labeled(labels: String): String = Regex("(?:$labels)\\s*[:：]\\s*([^\\n]+)").find(prepared)?.groupValues?.get(1)?.trim().orEmpty()
        val lines = prepared.lines().map(String::trim).filter(String::isNotBlank)
        // Without a name label, the first line without a colon, numbered weeks or periods, or a
        // weekday word is taken as the name.
        val name = labeled("课程名称|课程名").ifBlank { lines.firstOrNull { !it.contains(Regex("[:：]|\\d.*周|\\d.*节|星期|周[一二三四五六日天]")) }.orEmpty() }
        val week = labeled("上课周次|周次|周数").ifBlank {
            // Period ranges such as "(1-2节)" are removed first so their digits are not read as
            // weeks; the first remaining match containing 周, such as "1-16周(单)" or "3,5,7周", is
            // used.
            val withoutSections = prepared.replace(Regex("[（(]?\\d{1,2}\\s*[-至~－]\\s*\\d{1,2}\\s*节[）)]?"), "")
            Regex("(?:第)?\\d{1,2}(?:\\s*[-至~－]\\s*\\d{1,2})?\\s*周?(?:[（(][单双][）)])?(?:\\s*[,，、]\\s*\\d{1,2}(?:\\s*[-至~－]\\s*\\d{1,2})?\\s*周?(?:[（(][单双][）)])?)*")
                .findAll(withoutSections).firstOrNull { it.value.contains('周') }?.value.orEmpty()
        }
        val sectionText = labeled("节次|上课节次").ifBlank {
            Regex("""\d{1,2}\s*[-至~－]\s*\d{1,2}\s*节|第?\d{1,2}节""").find(prepared)?.value.orEmpty()
        }
        // Section order is labeled value, then inline pattern, then fallback; with none of these
        // the block fails with "节次缺失".
        val sections = if (sectionText.isNotBlank()) ImportValues.sections(sectionText) else fallback ?: error("节次缺失")
        return ImportedCourse(
            name,
            labeled("教师|任课教师|授课教师|老师"),
            labeled("教室|地点|上课地点|场地"),
            day,
            sections.first,
            sections.last,
            ImportValues.weeks(week),
            options.semesterId,
        )
    }
}
