/*
 * One course of the timetable: when it meets (day, periods, weeks), where and with whom, and how it
 * is shown. weeksCsv holds the parsed teaching weeks joined by commas; weeksSpec the text they came from.
 */
package com.velvatro.app.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "courses")
data class CourseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val teacher: String = "",
    val location: String = "",
    val classes: String = "",
    val dayOfWeek: Int = 1,
    val startPeriod: Int = 1,
    val endPeriod: Int = 1,
    val weeksCsv: String = "",
    val weeksSpec: String = "",
    val colorArgb: Int = 0,
    val enabled: Boolean = true,
    val semester: String = "",
    val sortKey: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /** 上课周次列表 */
    fun weekList(): List<Int> = weeksCsv.split(',').mapNotNull { it.trim().toIntOrNull() }

    /** 占用的节数 */
    @get:Ignore
    val durationPeriods: Int
        get() = (endPeriod - startPeriod + 1).coerceAtLeast(1)
}
