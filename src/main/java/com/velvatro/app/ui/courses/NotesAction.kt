/*
 * Calls the notes callback with this course's id, which is bound in advance.
 */
package com.velvatro.app.ui.courses

import com.velvatro.app.data.model.CourseEntity

internal class NotesAction(
    private val onNotes: (Long) -> Unit,
    private val course: CourseEntity
): () -> Unit {
    override fun invoke() {
        onNotes(course.id)
    }
}
