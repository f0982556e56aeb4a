/*
 * Holds one schedule's metadata, with defaults for every field: id 1, totalWeeks 18, updatedAt the
 * construction time, strings empty.
 */
package com.velvatro.app.data.model

data class ScheduleMetaEntity(
    val id: Int = 1,
    val semester: String = "",
    val className: String = "",
    val major: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val totalWeeks: Int = 18,
    val otherCourses: String = "",
    val sourceFormat: String = "",
    val currentWeekOverride: Int? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val schoolName: String = ""
)
