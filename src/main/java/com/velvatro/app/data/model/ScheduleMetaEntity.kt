/*
 * Holds one schedule's metadata, with defaults for every field: id 1, totalWeeks 18, updatedAt the
 * construction time, strings empty.
 */
package com.velvatro.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "schedule_meta")
data class ScheduleMetaEntity(
    @PrimaryKey val id: Int = 1,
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
