/*
 * Holds one imported course, validates it with checked, keys it with key for matching and maps it
 * to a CourseEntity. The entity colour comes from the lowercased name's hash, masked non-negative
 * and taken modulo the palette size, so names differing only in case get the same colour.
 */
package com.velvatro.app.data.importer

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.parser.ScheduleParser

data class ImportedCourse(
    val name: String,
    val teacher: String = "",
    val classroom: String = "",
    val dayOfWeek: Int,
    val startSection: Int,
    val endSection: Int,
    val weeks: List<Int>,
    val semesterId: String
) {
    /**
     * Length limits are checked before trimming. The returned copy is trimmed and has distinct,
     * sorted weeks.
     */
    fun checked(): ImportedCourse {
        require(name.isNotBlank() && name.length <= 200) { "课程名称为空或超过200字" }
        require(teacher.length <= 200 && classroom.length <= 200) { "教师或教室超过200字" }
        require(dayOfWeek in 1..7) { "星期须在1至7之间" }
        require(startSection in 1..24 && startSection <= endSection && endSection in 1..24) { "节次须在1至24之间且起止有序" }
        require(weeks.isNotEmpty() && weeks.all { it in 1..60 }) { "周次须在1至60之间" }
        return copy(name = name.trim(), teacher = teacher.trim(), classroom = classroom.trim(), weeks = weeks.distinct().sorted())
    }

    fun key(): String = listOf(
        semesterId,
        name.trim(),
        teacher.trim(),
        classroom.trim(),
        dayOfWeek,
        startSection,
        endSection,
        weeks.distinct().sorted().joinToString(",")
    ).joinToString("\u001F")

    /** The course row for this import; it takes the id of [old] (the row it replaces), so that row's notes stay with it. */
    fun toCourseEntity(old: CourseEntity? = null) = CourseEntity(
        id = old?.id ?: 0, name = name, teacher = teacher, location = classroom, dayOfWeek = dayOfWeek,
        startPeriod = startSection, endPeriod = endSection, weeksCsv = weeks.joinToString(","),
        weeksSpec = "${weeks.joinToString(",")}周", semester = semesterId,
        colorArgb = ScheduleParser.defaultPalette[name.lowercase().hashCode().and(0x7fffffff) % ScheduleParser.defaultPalette.size],
    )
}
