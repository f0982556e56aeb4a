/*
 * Uses case-insensitive substring checks in a fixed order, so an empty or unmatched name gives
 * null.
 */
package com.velvatro.app.ui.courses

// Maps a course name to the language it teaches, or null when none is recognised.
internal object LanguageTagMapper : (String) -> String? {
    override fun invoke(name: String): String? {
        // The first match wins, so a name containing both English and Japanese gets 英语.
        return when {
            name.contains("英语", ignoreCase = true) || name.contains("English", ignoreCase = true) -> "英语"
            name.contains("日语", ignoreCase = true) || name.contains("Japanese", ignoreCase = true) -> "日语"
            name.contains("俄语", ignoreCase = true) || name.contains("Russian", ignoreCase = true) -> "俄语"
            name.contains("德语", ignoreCase = true) || name.contains("German", ignoreCase = true) -> "德语"
            name.contains("法语", ignoreCase = true) || name.contains("French", ignoreCase = true) -> "法语"
            name.contains("韩语", ignoreCase = true) || name.contains("Korean", ignoreCase = true) -> "韩语"
            name.contains("西班牙语", ignoreCase = true) || name.contains("Spanish", ignoreCase = true) -> "西班牙语"
            // The generic 外语 keyword comes last, so any specific language always takes precedence
            // over it.
            name.contains("外语", ignoreCase = true) -> "外语"
            else -> null
        }
    }
}
