/*
 * Turns the edited text fields of a course-correction form into an updated copy of the imported
 * course and passes it to onSave. If parsing or checking throws, only the error state is set and
 * onSave is not called.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.importer.ImportValues
import com.velvatro.app.data.importer.ImportedCourse

internal class CourseCorrectionSaveAction(
    private val onSave: (ImportedCourse) -> Unit,
    private val course: ImportedCourse,
    private val sectionState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val teacherState: MutableState<String>,
    private val roomState: MutableState<String>,
    private val dayState: MutableState<String>,
    private val weeksState: MutableState<String>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        try {
            // The section text yields both endpoints: its first value becomes startTime and its
            // last becomes endTime.
            val nodes = ImportValues.sections(sectionState.value)
            onSave(
                course.copy(
                    name = nameState.value,
                    teacher = teacherState.value,
                    classroom = roomState.value,
                    dayOfWeek = ImportValues.day(dayState.value),
                    startSection = nodes.first,
                    endSection = nodes.last,
                    weeks = ImportValues.weeks(weeksState.value),
                ).checked()
            )
        } catch (error: Exception) {
            // An exception without a message stores an empty string here, not null.
            errorState.value = error.message.orEmpty()
        }
    }
}
