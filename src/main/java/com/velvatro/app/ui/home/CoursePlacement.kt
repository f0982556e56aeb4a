/*
 * Pairs a course with its lane index and the number of lanes.
 */
package com.velvatro.app.ui.home

import com.velvatro.app.data.model.CourseEntity

internal data class CoursePlacement(
    val course: CourseEntity,
    val lane: Int,
    val laneCount: Int,
)
