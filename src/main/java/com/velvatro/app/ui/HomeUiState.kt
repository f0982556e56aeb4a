/*
 * Home screen state: all courses, today's courses, schedule meta, current week and selected day,
 * where 1 is Monday as in DayOfWeek.value.
 */
package com.velvatro.app.ui

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import java.time.LocalDate

data class HomeUiState(
    val courses: List<CourseEntity> = emptyList(),
    val todayCourses: List<CourseEntity> = emptyList(),
    val meta: ScheduleMetaEntity? = null,
    val currentWeek: Int = 1,
    val selectedDay: Int = LocalDate.now().dayOfWeek.value,
    val loading: Boolean = true,
    val message: String? = null
)
