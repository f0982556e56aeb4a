/*
 * Passes a switch's new enabled value to the view model for this course, identified by its id.
 */
package com.velvatro.app.ui.courses

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.AppViewModel

internal class CourseEnabledToggle(
    private val vm: AppViewModel,
    private val course: CourseEntity
): (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setCourseEnabled(course.id, enabled)
    }
}
