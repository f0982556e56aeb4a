/*
 * Calls the open callback with this course's id, which is bound in advance.
 */
package com.velvatro.app.ui.courses

import com.velvatro.app.data.model.CourseEntity

internal class OpenCourseAction(
    private val onOpen: (Long) -> Unit,
    private val course: CourseEntity
): () -> Unit {
    override fun invoke() {
        onOpen(course.id)
    }
}
