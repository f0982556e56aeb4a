package com.velvatro.app.ui.home

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.CourseEntity

/** 课程详情「笔记」：关闭详情并打开该课程的笔记。 */
internal fun openNotesAction(
    onOpenNotes: (Long) -> Unit,
    course: CourseEntity,
    detail: MutableState<CourseEntity?>,
): () -> Unit = {
    detail.value = null
    onOpenNotes(course.id)
}
