package com.velvatro.app.ui.home

import com.velvatro.app.data.model.CourseEntity

/** 网格点课程 → 交给 onCourse。 */
internal fun courseTapAction(onCourse: (CourseEntity) -> Unit, course: CourseEntity): () -> Unit = { onCourse(course) }
