/*
 * Turns pasted timetable text or a JSON export into a ParseResult of timetable metadata and course
 * entries. parseText normalises line breaks and sends input starting with "{" to parseJson. Other
 * text is tried as a tab-separated grid first, then as a space-aligned grid, and is always scanned
 * line by line as well; the results are merged and de-duplicated. All course blocks go through
 * parseCourseBlock and parseWeeks. A per-call colorMap is shared by every parser in one run, so a
 * course name keeps one palette colour across all its entries.
 */
package com.velvatro.app.data.parser

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object ScheduleParser {

    /**
     * Twelve ARGB colours; the literals exceed Int.MAX_VALUE, so toInt() keeps the bit pattern and
     * the values become negative Ints with an opaque alpha.
     */
    val defaultPalette = listOf(
        0xFF38BDF8.toInt(), 0xFFA78BFA.toInt(), 0xFF34D399.toInt(),
        0xFFFBBF24.toInt(), 0xFFF472B6.toInt(), 0xFF60A5FA.toInt(),
        0xFFFB7185.toInt(), 0xFF2DD4BF.toInt(), 0xFFC084FC.toInt(),
        0xFFF97316.toInt(), 0xFF4ADE80.toInt(), 0xFF818CF8.toInt()
    )

    /**
     * weeks is the expanded list of week numbers, while weeksSpec keeps the raw text it came from;
     * together with the other fields, weeksSpec is part of the de-duplication key in parseText.
     */
    data class ParsedCourse(
        val name: String,
        val teacher: String,
        val location: String,
        val classes: String,
        val dayOfWeek: Int,
        val startPeriod: Int,
        val endPeriod: Int,
        val weeks: List<Int>,
        val weeksSpec: String,
        val colorArgb: Int
    )

    /**
     * Every field has a default, so ParsedMeta() is the result for blank input; totalWeeks falls
     * back to 18 wherever it is not found.
     */
    data class ParsedMeta(
        val semester: String = "",
        val className: String = "",
        val major: String = "",
        val startDate: String = "",
        val endDate: String = "",
        val totalWeeks: Int = 18,
        val otherCourses: String = "",
        val sourceFormat: String = "高校课表Excel：课程/周次/地点/教师/教学班/人数"
    )

    data class ParseResult(
        val meta: ParsedMeta,
        val courses: List<ParsedCourse>
    )

    /**
     * Maps day tokens to 1 for Monday through 7 for Sunday; both Sunday spellings map to 7.
     */
    private val dayNameToIndex = mapOf(
        "星期一" to 1, "星期二" to 2, "星期三" to 3, "星期四" to 4,
        "星期五" to 5, "星期六" to 6, "星期日" to 7, "星期天" to 7,
        "周一" to 1, "周二" to 2, "周三" to 3, "周四" to 4,
        "周五" to 5, "周六" to 6, "周日" to 7
    )

    /**
     * Both the Chinese labels and the numeric labels map the last slot to the single period
     * 11..11, not 11..12.
     */
    private val periodLabelToRange = mapOf(
        "第一二节" to (1 to 2), "第三四节" to (3 to 4), "第五六节" to (5 to 6),
        "第七八节" to (7 to 8), "第九十节" to (9 to 10), "第十一节" to (11 to 11),
        "1-2节" to (1 to 2), "3-4节" to (3 to 4), "5-6节" to (5 to 6),
        "7-8节" to (7 to 8), "9-10节" to (9 to 10), "11-12节" to (11 to 11)
    )

    fun parseText(raw: String): ParseResult {
        // "_x000D_" and both carriage-return forms become "\n", so every later lines() call sees
        // one row per line.
        val text = raw.replace("_x000D_", "\n").replace("\r\n", "\n").replace('\r', '\n').trim()
        if (text.isBlank()) {
            return ParseResult(ParsedMeta(), emptyList())
        }
        // The JSON path skips every text heuristic, including extractMeta.
        if (text.startsWith("{")) {
            return parseJson(text)
        }
        val meta = extractMeta(text)
        val colorMap = mutableMapOf<String, Int>()
        val courses = mutableListOf<ParsedCourse>()

        // 优先：Tab 管理表
        val tabCourses = parseTabMatrix(text, colorMap)
        val hasTab = tabCourses.isNotEmpty()
        courses += tabCourses

        if (!hasTab) {
            courses += parseMatrix(text, colorMap)
        }
        // The flag is true only when neither grid parser produced a course; only then may
        // parseLineFormat keep lines without a day token, placing them on Monday.
        courses += parseLineFormat(text, colorMap, allowDayDefault = !hasTab && tabCourses.isEmpty() && courses.isEmpty())

        // Set.add returns false for a key already seen, so the filter keeps the first occurrence;
        // grid results come first and win over line-format duplicates.
        val seen = mutableSetOf<List<Any>>()
        val unique = courses.filter { c ->
            val key = listOf(c.name, c.dayOfWeek, c.startPeriod, c.endPeriod, c.weeksSpec, c.teacher, c.location)
            seen.add(key)
        }
        return ParseResult(meta, unique)
    }

    private fun parseTabMatrix(
        text: String,
        colorMap: MutableMap<String, Int>
    ): List<ParsedCourse> {
        val lines = text.lines()
        // The header is the first line with any day token, even a line that holds just one.
        val headerIdx = lines.indexOfFirst {
            it.contains(Regex("""星期[一二三四五六日天]|周[一二三四五六日天]"""))
        }
        if (headerIdx < 0) return emptyList()

        val header = lines[headerIdx].split('\t')
        if (header.size < 2) return emptyList()
        val dayCols = mutableMapOf<Int, Int>()
        // Records which tab column holds which day; columns without a day token are ignored in the
        // data rows.
        header.forEachIndexed { colIdx, cell ->
            val day = Regex("""星期[一二三四五六日天]|周[一二三四五六日天]""").find(cell)?.value
            val dow = day?.let { dayNameToIndex[it] }
            if (dow != null) dayCols[colIdx] = dow
        }
        if (dayCols.isEmpty()) return emptyList()

        val courses = mutableListOf<ParsedCourse>()
        // Rows before the first period label are treated as periods 1–2.
        var currentPeriod: Pair<Int, Int> = 1 to 2

        for (lineIdx in headerIdx + 1 until lines.size) {
            val line = lines[lineIdx]
            if (line.isBlank()) continue
            // A footer marker ends the grid; later lines are not read here.
            if (line.contains("其他课程") || line.contains("打印时间") || line.contains("备注")) break

            // Only the Chinese period labels update currentPeriod; numeric labels such as "3-4节"
            // leave it unchanged.
            Regex("""(第一二节|第三四节|第五六节|第七八节|第九十节|第十一节)""").find(line)?.let {
                periodLabelToRange[it.value]?.let { p -> currentPeriod = p }
            }

            val cols = line.split('\t')
            if (cols.size < 2) continue
            cols.forEachIndexed { colIdx, cell ->
                val day = dayCols[colIdx] ?: return@forEachIndexed
                // A cell is parsed only if it contains a course marker, so label cells and empty
                // cells are skipped.
                if (cell.contains("/(") || cell.contains(Regex("""\(\d+-\d+节\)"""))
                ) {
                    courses += parseCourseBlock(cell, day, currentPeriod, colorMap)
                }
            }
        }
        return courses
    }

    private fun extractMeta(text: String): ParsedMeta {
        // Each field takes the first match anywhere in the text and is left empty when nothing
        // matches.
        val semester = Regex("""(\d{4}-\d{4}学年第?[一二12]学期)""").find(text)?.groupValues?.get(1) ?: ""
        val className = Regex("""班级[:：]\s*([^\s,，]+)""").find(text)?.groupValues?.get(1)?.let {
            // The placeholder "无" is stored as an empty class name.
            if (it == "无") "" else it
        } ?: ""
        val major = Regex("""专业[:：]([^\n\t]+)""").find(text)?.groupValues?.get(1)?.trim() ?: ""
        // The start date is the date just before a range separator (至, ~ or 到), and the end date
        // is the date just after one.
        val start = Regex("""(\d{4}-\d{2}-\d{2})\s*(?:至|~|到)""").find(text)?.groupValues?.get(1) ?: ""
        val end = Regex("""(?:至|~|到)\s*(\d{4}-\d{2}-\d{2})""").find(text)?.groupValues?.get(1) ?: ""
        val weeks = Regex("""共\s*(\d+)\s*周""").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 18
        val other = Regex("""其他课程[:：]([^\n注]+)""").find(text)?.groupValues?.get(1)?.trim().orEmpty()
        return ParsedMeta(
            semester = semester,
            className = className,
            major = major.trim(),
            startDate = start,
            endDate = end,
            totalWeeks = weeks,
            otherCourses = other
        )
    }

    /** 表头行有星期列，下一行为节次时，逐天解析 */
    private fun parseMatrix(
        text: String,
        colorMap: MutableMap<String, Int>
    ): List<ParsedCourse> {
        val lines = text.lines()
        if (lines.size < 3) return emptyList()

        // Unlike parseTabMatrix, this header needs at least two "星期" tokens on one line.
        val headerIdx = lines.indexOfFirst { Regex("""星期[一二三四五六日天]""").findAll(it).count() > 1 }
        if (headerIdx < 0) return emptyList()

        val header = lines[headerIdx]
        // Each entry pairs the token's character offset in the header with the token and its day
        // number; the offset is used for nearest-column matching below.
        val dayMatches = Regex("""星期[一二三四五六日天]|周[一二三四五六日天]""")
            .findAll(header)
            .mapNotNull { m ->
                val token = m.value
                dayNameToIndex[token]?.let { m.range.first to (token to it) }
            }
            .toList()

        if (dayMatches.isEmpty()) return emptyList()

        val courses = mutableListOf<ParsedCourse>()
        var periodRange: Pair<Int, Int>? = null

        for (lineIdx in headerIdx + 1 until lines.size) {
            val line = lines[lineIdx]
            if (line.isBlank()) continue
            // Footer markers end the grid; lines that only contain the word "节次" are skipped.
            if (line.contains("其他课程") || line.contains("打印时间") || line.startsWith("注")) break
            if (line.contains("节次")) continue

            // 节次标签
            val periodLabel = Regex(
                """(第一二节|第三四节|第五六节|第七八节|第九十节|第十一节|[0-9]+-[0-9]+节)"""
            ).find(line)
            if (periodLabel != null) {
                // A label missing from periodLabelToRange, such as "13-14节", sets periodRange to
                // null, and the row then falls back to 1–2.
                periodRange = periodLabelToRange[periodLabel.value]
            }

            if (!line.contains("/(") && !line.contains("/(")) continue

            val range = periodRange ?: (1 to 2)
            val blocks = splitCourseBlocks(line)
            if (blocks.isEmpty()) continue

            // When a row has exactly one block per day column, the blocks are assigned to days in
            // order.
            if (blocks.size == dayMatches.size) {
                blocks.forEachIndexed { colIdx, block ->
                    val dayOfWeek = dayMatches[colIdx].second.second
                    courses += parseCourseBlock(block, dayOfWeek, range, colorMap)
                }
            } else {
                // 按块在行内的位置匹配最近的星期列
                blocks.forEach { block ->
                    val pos = line.indexOf(block)
                    // Otherwise each block takes the day whose header offset is closest to the
                    // block's offset in this row; with "星期一" at 0 and "星期二" at 10, a block at
                    // offset 8 goes to Tuesday.
                    val dayIdx = dayMatches.minByOrNull { abs(it.first - pos) }?.second?.second ?: 1
                    courses += parseCourseBlock(block, dayIdx, range, colorMap)
                }
            }
        }
        return courses
    }

    /** 按行拆分单元格，只保留含课程标记的行 */
    fun splitCourseBlocks(cell: String): List<String> {
        val normalized = cell.replace("_x000D_", "\n").replace("\r\n", "\n").replace("\r", "\n")
        val parts = normalized.lines().map { it.trim() }
        return parts.filter { it.contains("/(") || it.contains(Regex("""\(\d+-\d+节\)""")) }
    }

    fun parseCourseBlock(
        block: String,
        dayOfWeek: Int,
        defaultPeriod: Pair<Int, Int>,
        colorMap: MutableMap<String, Int>
    ): List<ParsedCourse> {
        // A trailing comma is removed before matching because the pattern requires the line to end
        // with an optional count.
        val trimmed = block.trim().trimEnd(',')
        if (trimmed.isBlank()) return emptyList()

        // Splits "name/(ps-pe节)weeks/location/teacher/classes/count". For "Math/(3-4节)1-16周/Room
        // 101/T/Class A/45" the result is name "Math", periods 3..4, weeksSpec "1-16周", location
        // "Room 101", teacher "T" and classes "Class A"; the count is matched but not used.
        val pattern = Regex(
            """^(?<name>.+?)/(?<period>\((?<ps>\d+)-(?<pe>\d+)节\))(?<weeks>[^/]*)/\s*(?<location>[^/]*)/(?<teacher>[^/]*)/(?<classes>[^/]*)/(?<count>\d*)\s*$"""
        )

        val match = pattern.find(trimmed)
        if (match == null) {
            // An unmatched block is still returned as one course: the first 20 characters become
            // the name, the caller's period is used, and the course runs in weeks 1–18 with no
            // teacher or location.
            return listOf(
                ParsedCourse(
                    name = trimmed.take(20),
                    teacher = "",
                    location = "",
                    classes = "",
                    dayOfWeek = dayOfWeek,
                    startPeriod = defaultPeriod.first,
                    endPeriod = defaultPeriod.second,
                    weeks = (1..18).toList(),
                    weeksSpec = "",
                    colorArgb = colorFor(trimmed, colorMap)
                )
            )
        }

        // The non-null assertions hold because every named group is part of a successful match; a
        // group that matched nothing gives an empty string.
        val name = match.groups["name"]!!.value.trim()
        val ps = match.groups["ps"]!!.value.toInt()
        val pe = match.groups["pe"]!!.value.toInt()
        val weeksSpec = match.groups["weeks"]!!.value.trim()
        val location = match.groups["location"]!!.value.trim()
        val teacher = match.groups["teacher"]!!.value.trim()
        val classes = match.groups["classes"]!!.value.trim()

        // An empty or unparseable week spec falls back to weeks 1–18 and ignores meta.totalWeeks.
        val weeks = parseWeeks(weeksSpec).ifEmpty { (1..18).toList() }
        return listOf(
            ParsedCourse(
                name = name,
                teacher = teacher,
                location = location,
                classes = classes,
                dayOfWeek = dayOfWeek,
                startPeriod = ps,
                endPeriod = pe.coerceAtLeast(ps),
                weeks = weeks,
                weeksSpec = weeksSpec,
                colorArgb = colorFor(name, colorMap)
            )
        )
    }

    private fun parseLineFormat(
        text: String,
        colorMap: MutableMap<String, Int>,
        allowDayDefault: Boolean = true
    ): List<ParsedCourse> {
        val courses = mutableListOf<ParsedCourse>()
        val dayRegex = Regex("""(星期[一二三四五六日天]|周[一二三四五六日天])""")

        text.lines().forEach { raw ->
            val line = raw.trim()
            // Only lines with "/(" are used; lines with the "(n-m节)" marker alone are not picked
            // up here.
            if (!line.contains("/(") || line.contains("其他课程") || line.contains("打印时间")) return@forEach
            val dayMatch = dayRegex.find(line)
            if (dayMatch == null && !allowDayDefault) return@forEach
            // A line without a day token only gets this far when allowDayDefault is true, and then
            // it is placed on Monday (1).
            val dayOfWeek = dayMatch?.value?.let { dayNameToIndex[it] } ?: 1
            val period = Regex("""\((\d+)-(\d+)节\)""").find(line)?.let {
                it.groupValues[1].toInt() to it.groupValues[2].toInt()
            } ?: (1 to 2)
            // The day token is removed before parsing so it does not end up in the course name;
            // the period found here is used only when parseCourseBlock falls back.
            courses += parseCourseBlock(dayMatch?.let { line.removeRange(it.range).trim() } ?: line, dayOfWeek, period, colorMap)
        }
        return courses
    }

    /** 解析周次表达式，支持区间、单个周次及单双周后缀 */
    fun parseWeeks(spec: String): List<Int> {
        if (spec.isBlank()) return emptyList()
        // A linked set drops duplicate weeks from overlapping parts before the final sort.
        val result = linkedSetOf<Int>()
        spec.split(',', '，').map { it.trim() }.forEach { part ->
            if (part.isEmpty()) return@forEach
            var p = part
            // 1 = 仅单周，0 = 仅双周，null = 不限
            val parity: Int? = when {
                // Both "(单)" and "（单）" are three characters long, so dropLast(3) removes either
                // form of the suffix.
                p.endsWith("(单)") || p.endsWith("（单）") -> {
                    p = p.dropLast(3)
                    1
                }
                p.endsWith("(双)") || p.endsWith("（双）") -> {
                    p = p.dropLast(3)
                    0
                }
                else -> null
            }

            // The first "a-b" in a part is used and any trailing "周" is ignored; "1-8(双)" gives 2,
            // 4, 6, 8, and a reversed "8-1" covers the same span.
            val range = Regex("""(\d+)\s*-\s*(\d+)""").find(p)
            if (range != null) {
                val from = range.groupValues[1].toInt()
                val to = range.groupValues[2].toInt()
                for (w in minOf(from, to)..maxOf(from, to)) {
                    if (parity == null || w % 2 == parity) {
                        result += w
                    }
                }
            } else {
                val single = Regex("""(\d+)""").find(p)?.groupValues?.get(1)?.toInt()
                if (single != null) {
                    // A single week that fails its parity is dropped: "4(单)" adds nothing, while
                    // "3(单)" adds 3.
                    if (parity != null && single % 2 != parity) return@forEach
                    result += single
                }
            }
        }
        return result.sorted()
    }

    private fun colorFor(name: String, colorMap: MutableMap<String, Int>): Int {
        // The map is keyed by the name exactly as given, but the hash uses the trimmed lowercase
        // name; masking with 0x7fffffff keeps it non-negative before "% 12", so the palette index
        // stays in range.
        return colorMap.getOrPut(name) {
            val index = name.trim().lowercase().hashCode().and(0x7fffffff) %
                    defaultPalette.size
            defaultPalette[index]
        }
    }

    fun parseJson(json: String): ParseResult {
        val root = JSONObject(json)
        val metaObj = root.optJSONObject("meta") ?: JSONObject()
        val meta = ParsedMeta(
            semester = metaObj.optString("semester", ""),
            className = metaObj.optString("className", ""),
            major = metaObj.optString("major", ""),
            startDate = metaObj.optString("startDate", ""),
            endDate = metaObj.optString("endDate", ""),
            totalWeeks = metaObj.optInt("totalWeeks", 18),
            otherCourses = metaObj.optString("otherCourses", ""),
            sourceFormat = metaObj.optString("sourceFormat", "JSON")
        )
        val colorMap = mutableMapOf<String, Int>()
        // Names listed in "courseNames" get palette colours by their position, wrapping after
        // twelve, and these take priority over the hash in colorFor.
        root.optJSONArray("courseNames")?.let { names ->
            for (i in 0 until names.length()) {
                val name = names.getString(i)
                colorMap[name] = defaultPalette[i % defaultPalette.size]
            }
        }
        val entries = root.optJSONArray("entries") ?: JSONArray()
        val courses = mutableListOf<ParsedCourse>()
        for (i in 0 until entries.length()) {
            val entry = entries.getJSONObject(i)
            // getString throws when an entry has no "name", so one such entry fails the whole
            // parse.
            val name = entry.getString("name")
            val weeksArr = entry.optJSONArray("weeks")
            val weeks = mutableListOf<Int>()
            if (weeksArr != null) {
                for (j in 0 until weeksArr.length()) {
                    weeks += weeksArr.getInt(j)
                }
            }
            // Without "weeksSpec" the spec is built from the weeks list: [1,2,3] becomes "1,2,3周".
            val weeksSpec = entry.optString("weeksSpec", weeks.joinToString(",") + "周")
            courses += ParsedCourse(
                name = name,
                teacher = entry.optString("teacher", ""),
                location = entry.optString("location", ""),
                classes = entry.optString("classes", ""),
                dayOfWeek = entry.optInt("dayOfWeek", 1),
                startPeriod = entry.optInt("startPeriod", 1),
                endPeriod = entry.optInt("endPeriod", 2),
                weeks = weeks.ifEmpty { (1..18).toList() },
                weeksSpec = weeksSpec,
                colorArgb = colorFromJson(
                    entry.optString("color", entry.optString("colorArgb", "")),
                    colorFor(name, colorMap)
                )
            )
        }
        return ParseResult(meta, courses)
    }

    private fun colorFromJson(hex: String, fallback: Int): Int {
        if (hex.isBlank()) return fallback
        return try {
            // "#38BDF8" becomes "FF38BDF8", an opaque colour; eight-digit values keep their own
            // alpha, and parsing through Long lets values above Int.MAX_VALUE wrap into a negative
            // Int.
            val clean = hex.trim().removePrefix("#")
            // 六位十六进制补全不透明的 alpha 通道
            val digits = if (clean.length == 6) "FF$clean" else clean
            digits.toLong(16).toInt()
        } catch (_: Throwable) {
            fallback
        }
    }

    /**
     * Start-time labels for periods 1–11; a new map is built on each call, and period 12 has no
     * entry.
     */
    fun defaultPeriodTimes(): Map<Int, String> = mapOf(
        1 to "08:00", 2 to "09:00", 3 to "10:00", 4 to "11:00",
        5 to "14:00", 6 to "15:00", 7 to "16:00", 8 to "17:00",
        9 to "19:00", 10 to "20:00", 11 to "21:00"
    )
}
