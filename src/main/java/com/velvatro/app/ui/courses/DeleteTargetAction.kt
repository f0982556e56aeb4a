/*
 * Marks this course as the delete target by writing its id to shared state. It does not delete
 * anything itself.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.CourseEntity

private class DeleteTargetAction(
    private val course: CourseEntity,
    private val deleteTarget: MutableState<Long>
): () -> Unit {
    override fun invoke() {
        deleteTarget.value = course.id
    }
}
