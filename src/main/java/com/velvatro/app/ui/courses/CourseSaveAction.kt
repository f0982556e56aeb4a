/*
 * Turns the course form's Compose state into a CourseEntity, saves it through the view model, then
 * closes the screen by calling onBack; it is meant to be invoked as a no-argument callback. Field
 * values are read only when it is invoked, so every call uses the current input.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.parser.ScheduleParser
import com.velvatro.app.ui.AppViewModel

/**
 * It keeps the state holders rather than their values, so a single instance stays current as the
 * user edits.
 */
internal class CourseSaveAction(
    private val vm: AppViewModel,
    private val onBack: () -> Unit,
    private val nameDelegate: MutableState<String>,
    private val weeksSpecDelegate: MutableState<String>,
    private val existingIdDelegate: MutableState<Long>,
    private val teacherDelegate: MutableState<String>,
    private val locationDelegate: MutableState<String>,
    private val classesDelegate: MutableState<String>,
    private val dayDelegate: MutableIntState,
    private val startDelegate: MutableIntState,
    private val endDelegate: MutableIntState,
    private val colorDelegate: MutableIntState,
    private val enabledDelegate: MutableState<Boolean>,
    private val semesterDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only name ends the call early: nothing is saved and onBack is not
        // called.
        if (nameDelegate.value.isBlank()) return
        var weeks = ScheduleParser.parseWeeks(weeksSpecDelegate.value)
        // No weeks parsed from the spec: the course runs in weeks 1 through 18
        if (weeks.isEmpty()) {
            weeks = (1..18).toList()
        }
        // The parsed weeks are stored joined by commas, so [1, 3, 5] becomes "1,3,5". The trimmed
        // raw spec is kept beside it.
        var courseEntity = CourseEntity(
            existingIdDelegate.value,
            nameDelegate.value.trim(),
            teacherDelegate.value.trim(),
            locationDelegate.value.trim(),
            classesDelegate.value.trim(),
            dayDelegate.intValue,
            startDelegate.intValue,
            endDelegate.intValue,
            weeks.joinToString(","),
            weeksSpecDelegate.value.trim(),
            colorDelegate.intValue,
            enabledDelegate.value,
            semesterDelegate.value.trim()
        )
        vm.saveCourse(courseEntity)
        // onBack runs right after saveCourse returns, and the result of the save is not checked.
        onBack()
    }
}
