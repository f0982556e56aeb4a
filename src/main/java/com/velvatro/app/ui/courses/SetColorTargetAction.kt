/*
 * Makes this course the color target by writing its id into the shared colorTarget state.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.CourseEntity

private class SetColorTargetAction(
    private val course: CourseEntity,
    private val colorTarget: MutableState<Long>
): () -> Unit {
    override fun invoke() {
        colorTarget.value = course.id
    }
}
