/*
 * Stores each edit of the semester name as typed; SemesterSaveClick trims it only when saving.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterChangedSemester(private val semester: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        semester.value = text
    }
}
