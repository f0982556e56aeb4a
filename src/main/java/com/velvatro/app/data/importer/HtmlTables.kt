/*
 * Turns an HTML page into its title and a list of tables, each a grid of cell text. page finds
 * tables, rows and cells with regexes and places each cell in a coordinate map, skipping slots
 * already taken by an earlier rowspan. It then copies the cell text into every slot its spans
 * cover. plain strips tags and decodes entities for both cell text and the title. Tables are
 * capped at 60 per page, rows at 3000 and cells at 80 per row.
 */
package com.velvatro.app.data.importer

import kotlin.text.RegexOption

/** 小而安全的 HTML 表格提取器：合并 colspan/rowspan。 */
internal object HtmlTables {
    fun plain(raw: String): String {
        val base = raw
            .replace(Regex("<(script|style)\\b[^>]*>[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<br\\s*/?>|</(?:div|p|li)\\s*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]*>"), "")
        // Named entities other than the six listed, and numeric ones that fail to parse or are
        // invalid code points, keep their original text. For example, "&copy;" stays unchanged and
        // "&#65;" becomes "A".
        return base.replace(Regex("&(#x[0-9a-fA-F]+|#\\d+|[a-z]+);")) { match ->
            val key = match.groupValues[1]
            when (key) {
                "nbsp" -> " "; "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
                else -> runCatching {
                    // "#x41" drops two characters and parses 41 as hex, giving 65; "#65" drops
                    // only the '#'.
                    val code = if (key.startsWith("#x")) key.drop(2).toInt(16) else key.drop(1).toInt()
                    String(Character.toChars(code))
                }.getOrDefault(match.value)
            }
        }.trim()
    }

    fun page(html: String): PageData {
        val tables = Regex("<table\\b[^>]*>([\\s\\S]*?)</table>", RegexOption.IGNORE_CASE)
            .findAll(html).take(60).map { table ->
                val grid = mutableMapOf<Pair<Int, Int>, String>()
                var rowCount = 0
                Regex("<tr\\b[^>]*>([\\s\\S]*?)</tr>", RegexOption.IGNORE_CASE)
                    .findAll(table.groupValues[1]).take(3000).forEachIndexed { row, tr ->
                        var col = 0
                        Regex("<(td|th)\\b([^>]*)>([\\s\\S]*?)</\\1>", RegexOption.IGNORE_CASE)
                            .findAll(tr.groupValues[1]).take(80).forEach { cell ->
                                while (grid.containsKey(row to col)) col++
                                val rowSpan = span(cell, "rowspan")
                                val colSpan = span(cell, "colspan")
                                val text = plain(cell.groupValues[3])
                                // A failure throws and aborts the whole page. For example, col 78
                                // with colspan 3 reaches 81, which is over 80. The row bound is
                                // 3000 rows plus the largest rowspan of 80.
                                require(col + colSpan <= 80 && row + rowSpan <= 3080) { "HTML表格过大" }
                                for (r in row until row + rowSpan) for (c in col until col + colSpan) grid[r to c] = text
                                col += colSpan
                            }
                        // Only real tr rows count, so rowspans extending past the last row are
                        // dropped from the output.
                        rowCount = row + 1
                    }
                // Width comes from the largest column anywhere in the grid, so shorter rows are
                // padded with empty strings.
                val width = grid.keys.maxOfOrNull { it.second }?.plus(1) ?: 0
                (0 until rowCount).map { row ->
                    (0 until width).map { col -> grid[row to col].orEmpty() }
                }
            }.toList()
        val title = Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1).orEmpty()
        return PageData("", plain(title), tables)
    }

    /**
     * Reads the attribute text of the cell tag; a missing or non-numeric value gives 1, and values
     * are clamped to 1..80.
     */
    private fun span(result: MatchResult, name: String): Int =
        Regex("$name\\s*=\\s*[\"']?(\\d+)", RegexOption.IGNORE_CASE).find(result.groupValues[2])
            ?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(1, 80) ?: 1
}
