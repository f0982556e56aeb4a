/*
 * Turns an uploaded schedule file into text for later parsing. read picks a path from the leading
 * bytes: ZIP data goes through readXlsx, some legacy spreadsheets are rejected, and anything else
 * is decoded as text. readXlsx unzips only the shared-string table and worksheets, rebuilds the
 * first sheet as rows of column-indexed cell text, and finds weekday header columns. It hands
 * cells under those columns to ScheduleParser, then returns a JSON string holding meta and
 * entries.
 */
package com.velvatro.app.data.parser

import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object ScheduleFileReader {
    fun read(bytes: ByteArray): String {
        // Input is capped at 8,000,000 bytes before any decoding.
        require(bytes.size <= 8_000_000) { "文件超过 8MB，请缩小课表文件" }
        // An input that starts with the ZIP signature is treated as XLSX. One that starts with the
        // OLE2 signature D0 CF 11 E0 is refused as old XLS.
        return if (bytes.take(2) == listOf(0x50.toByte(),0x4B.toByte())) readXlsx(bytes)
        else if (bytes.take(4) == listOf(0xD0, 0xCF, 0x11, 0xE0).map { it.toByte() }) throw IllegalArgumentException("旧版 XLS 请在 WPS 中另存为 XLSX 后导入")
        else TextFileEncoding.decode(bytes)
    }

    private fun readXlsx(bytes: ByteArray): String {
        val parts = linkedMapOf<String, ByteArray>()
        var total = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = entry.name
                if (name == "xl/sharedStrings.xml" || Regex("xl/worksheets/sheet\\d+\\.xml").matches(name)) {
                    val out = ByteArrayOutputStream(); val buf = ByteArray(8192); var n: Int
                    // total adds up across all kept entries, so the 24,000,000-byte limit bounds
                    // the combined decompressed size.
                    while (zip.read(buf).also { n = it } >= 0) { total += n; require(total <= 24_000_000) { "课表解压后过大" }; out.write(buf,0,n) }
                    parts[name] = out.toByteArray()
                }
                zip.closeEntry()
            }
        }
        val shared = mutableListOf<String>()
        // Each si element resets the buffer and appends all of its t runs, so rich text is joined.
        // A list position equals the index that cells of type s refer to.
        parts["xl/sharedStrings.xml"]?.let { p ->
            val x = parser(p); var cur = StringBuilder()
            while (x.eventType != XmlPullParser.END_DOCUMENT) {
                if (x.eventType == XmlPullParser.START_TAG && x.name == "si") cur = StringBuilder()
                if (x.eventType == XmlPullParser.START_TAG && x.name == "t") cur.append(x.nextText())
                if (x.eventType == XmlPullParser.END_TAG && x.name == "si") shared.add(cur.toString())
                x.next()
            }
        }
        // sheet1 is preferred; otherwise the first worksheet in ZIP order is used, since
        // linkedMapOf keeps insertion order.
        val sheetBytes = parts["xl/worksheets/sheet1.xml"] ?: parts.entries.firstOrNull { it.key.startsWith("xl/worksheets/") }?.value ?: error("未找到工作表")
        val x = parser(sheetBytes); var row = mutableMapOf<Int,String>(); val rows = mutableListOf<Map<Int,String>>(); var col = 0; var type = ""; var value = StringBuilder()
        while (x.eventType != XmlPullParser.END_DOCUMENT) {
            if (x.eventType == XmlPullParser.START_TAG) when(x.name) {
                "row" -> row = mutableMapOf()
                "c" -> { col = column(x.getAttributeValue(null, "r") ?: "A1"); type = x.getAttributeValue(null, "t") ?: ""; value = StringBuilder() }
                "v" -> value.append(x.nextText())
                "t" -> value.append(x.nextText())
            }
            if (x.eventType == XmlPullParser.END_TAG) {
                // Shared-string cells whose index is missing or non-numeric become an empty
                // string.
                if (x.name == "c") row[col] = if (type == "s") shared.getOrNull(value.toString().toIntOrNull() ?: -1) ?: "" else value.toString()
                if (x.name == "row") rows.add(row)
            }
            x.next()
        }
        val dayCols = mutableMapOf<Int,Int>()
        val courses = mutableListOf<ScheduleParser.ParsedCourse>()
        val colorMap = mutableMapOf<String,Int>()
        val dayNames = listOf("一","二","三","四","五","六","日")
        rows.forEach { cells ->
            cells.forEach { (c,v) -> dayNames.forEachIndexed { i, d -> if (v.trim() in listOf("星期$d","周$d",if (d=="日") "星期天" else "星期$d")) dayCols[c] = i+1 } }
            cells.forEach { (c,v) ->
                val day = dayCols[c] ?: return@forEach
                // Only lines containing "/(" are parsed. Every block is given periods 1 to 2.
                v.replace("_x000D_", "\n").lines().map { it.trim() }.filter { it.contains("/(") }.forEach { courses.addAll(ScheduleParser.parseCourseBlock(it, day, 1 to 2, colorMap)) }
            }
        }
        require(dayCols.isNotEmpty()) { "工作表中未找到星期一至星期日表头" }
        val parsedMeta = ScheduleParser.parseText(rows.joinToString("\n") { it.values.joinToString("\t") }).meta
        // totalWeeks is the larger of the parsed value and the highest course week. For example, a
        // parsed 16 and a course in week 20 give 20; with no weeks, 18 is the fallback.
        val meta = JSONObject().put("semester", parsedMeta.semester).put("className", parsedMeta.className).put("startDate", parsedMeta.startDate).put("totalWeeks", maxOf(parsedMeta.totalWeeks, courses.flatMap { it.weeks }.maxOrNull() ?: 18))
        val json = JSONObject().put("meta", meta).put("entries", JSONArray(courses.distinct().map { JSONObject().put("name", it.name).put("teacher", it.teacher).put("location", it.location).put("dayOfWeek", it.dayOfWeek).put("startPeriod", it.startPeriod).put("endPeriod", it.endPeriod).put("weeks", JSONArray(it.weeks)).put("weeksSpec", it.weeksSpec) }))
        return json.toString()
    }

    private fun parser(bytes: ByteArray) = Xml.newPullParser().apply { setInput(ByteArrayInputStream(bytes), "UTF-8") }
    private fun column(ref: String): Int {
        val letters = ref.takeWhile { it.isLetter() }
        // Letters are read in base 26 and made zero-based, so "AB12" gives 1*26+2-1 = 27 and "A1"
        // gives 0.
        return letters.fold(0) { acc, c -> acc * 26 + (c.uppercaseChar() - 'A' + 1) } - 1
    }
}
