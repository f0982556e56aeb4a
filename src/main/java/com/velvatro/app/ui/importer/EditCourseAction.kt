/*
 * Marks the course at this row's index as the one being edited.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class EditCourseAction(
    private val index: Int,
    private val editing: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { setEditing(editing, index) }
}
