package com.velvatro.app.ui.home

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.CourseEntity

/** 课程详情「完整详情」：关闭详情并跳课程详情页。 */
internal fun openCourseAction(
    onOpenCourse: (Long) -> Unit,
    course: CourseEntity,
    detail: MutableState<CourseEntity?>,
): () -> Unit = {
    detail.value = null
    onOpenCourse(course.id)
}
