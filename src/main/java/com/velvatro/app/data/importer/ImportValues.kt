/*
 * Turns raw timetable text into validated numbers: a sorted week list, a day of week and a section
 * range. Each function first rewrites separators, then checks the format and range with require.
 * Bad input throws an exception rather than returning a default, so callers must catch it. In day,
 * an unknown name throws through error.
 */
package com.velvatro.app.data.importer

import java.util.Locale

internal object ImportValues {
    fun weeks(value: String): List<Int> {
        // Full-width and CJK separators become ASCII commas and hyphens, so a single split handles
        // every form. For example, "1-8，10至12周" becomes "1-8,10-12周".
        val text = value.trim()
            .replace('，', ',')
            .replace('、', ',')
            .replace('；', ',')
            .replace(';', ',')
            .replace('－', '-')
            .replace('—', '-')
            .replace('–', '-')
            .replace('~', '-')
            .replace('至', '-')
        require(text.isNotBlank()) { "周次缺失，不能自动按全学期导入" }
        val weeks = mutableSetOf<Int>()
        for (part in text.split(',')) {
            // Removes whitespace, the 第 and 周 markers, parity marks and brackets, leaving only
            // digits and a hyphen for the format check.
            val simplified = part.replace(Regex("[\\s第周单双()（）]"), "")
            require(simplified.matches(Regex("\\d{1,2}(-\\d{1,2})?"))) { "无法识别周次：$value" }
            val numbers = simplified.split('-').map(String::toInt)
            val first = numbers.first()
            val last = numbers.last()
            // Each range must ascend and stay within 1..60, so "8-3" or "0-5" is rejected.
            require(first in 1..60 && first <= last && last <= 60) { "周次范围无效：$value" }
            // true keeps odd weeks, false keeps even weeks, null keeps all
            var parity = when {
                // A trailing 单 or 双 applies to every part unless the text holds more than one 周.
                // For example, "1-4,5-9单" yields 1,3,5,7,9.
                text.count { it == '周' } > 1 -> null
                text.endsWith("单") || text.endsWith("单周") -> true
                text.endsWith("双") || text.endsWith("双周") -> false
                else -> null
            }
            if (part.contains('单')) {
                parity = true
            } else if (part.contains('双')) {
                parity = false
            }
            val filteredWeeks = (first..last).filter { week -> parity == null || week % 2 == if (parity) 1 else 0 }
            weeks.addAll(filteredWeeks)
        }
        // The set removes weeks shared by overlapping parts, and it can end up empty when parity
        // filters out a whole range such as "2-2单".
        require(weeks.isNotEmpty()) {
            "没有符合单双周要求的周次：" + value
        }
        return weeks.sorted()
    }

    fun day(value: String): Int {
        // A numeric value outside 1..7 throws here instead of falling through to the name lookup.
        // Other text drops 星期 and 周 and is lowercased, so "周三" gives 3 and "Sun" gives 7.
        return value.trim().toIntOrNull()?.also { day -> require(day in 1..7) { "星期须为1至7：$value" } } ?: (
            value.trim().replace("星期", "").replace("周", "").lowercase(Locale.ROOT).let { day ->
                mapOf(
                    "一" to 1,
                    "二" to 2,
                    "三" to 3,
                    "四" to 4,
                    "五" to 5,
                    "六" to 6,
                    "日" to 7,
                    "天" to 7,
                    "mon" to 1,
                    "tue" to 2,
                    "wed" to 3,
                    "thu" to 4,
                    "fri" to 5,
                    "sat" to 6,
                    "sun" to 7,
                    "monday" to 1,
                    "tuesday" to 2,
                    "wednesday" to 3,
                    "thursday" to 4,
                    "friday" to 5,
                    "saturday" to 6,
                    "sunday" to 7
                )[day] ?: error("无法识别星期：$value")
            }
        )
    }

    /**
     * "第3-4节" gives 3..4, and a single number such as "5" gives 5..5.
     */
    fun sections(value: String): IntRange {
        val numbers = value
            .replace(Regex("[\\s第节]"), "")
            .replace('~', '-')
            .replace('至', '-')
            .replace('－', '-')
            .let { clean ->
                require(clean.matches(Regex("\\d{1,2}(-\\d{1,2})?"))) {
                    "无法识别节次：$value"
                }
                clean.split('-').map(String::toInt)
            }
        val first = numbers.first()
        val last = numbers.last()
        require(first in 1..24 && first <= last && last in 1..24) { "节次范围无效：$value" }
        return numbers.first()..numbers.last()
    }
}
