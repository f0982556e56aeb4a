/*
 * Maps each course to its id, returned as Any.
 */
package com.velvatro.app.ui.courses

import com.velvatro.app.data.model.CourseEntity

internal object CourseEntityKeySelector : (CourseEntity) -> Any {
    override fun invoke(course: CourseEntity): Any {
        return course.id
    }
}
