/*
 * Recomputes each language-tagged course's enabled flag from a language match and, for English-tagged
 * courses only, a teacher match, then writes back only the rows whose flag actually changes.
 */
package com.velvatro.app.data.repo

import com.velvatro.app.data.model.CourseEntity

/**
 * 按课程的语言标签和老师切换启用状态：
 * - targetLang 为英语/日语/韩语/德语/法语/俄语/西班牙语时，只启用语言标签与 targetLang 相同的课程；
 *   其他取值（如为空）不按语言过滤
 * - targetTeacher 非空时只约束英语课：为"未注明"时要求课程老师为空，否则要求课程老师（去掉首尾空白）与之相同
 */
internal suspend fun ScheduleRepository.applyLanguageFilter(targetLang: String, targetCourse: String, targetTeacher: String) {
    val courses = courseDao.getAllOnce()
    courses.forEach { course ->
        // A course with no language tag keeps its enabled flag; the filter only concerns language courses.
        val language = languageTag(course.name) ?: return@forEach
        val isEnglish = language == "英语"
        // For example, targetLang 日语 disables a course tagged 英语, while a blank or unrecognised
        // targetLang lets every course pass this check.
        val languageMatch = when (targetLang) {
            "俄语", "德语", "日语", "法语", "英语", "韩语", "西班牙语" -> language == targetLang
            else -> true
        }
        val teacherMatch = if (targetTeacher.isBlank() || !isEnglish) {
            true // 老师未指定或非英语课，老师规则不适用
        } else if (targetTeacher == "未注明") {
            course.teacher.isBlank()
        } else {
            course.teacher.trim() == targetTeacher
        }
        val enabled = languageMatch && teacherMatch
        // Skipping unchanged rows leaves their updatedAt untouched.
        if (course.enabled != enabled) {
            courseDao.update(course.copy(enabled = enabled, updatedAt = System.currentTimeMillis()))
        }
    }
}
