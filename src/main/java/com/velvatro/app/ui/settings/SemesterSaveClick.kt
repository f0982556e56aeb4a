/*
 * Builds the next schedule metadata from the form's state holders, validates it, and calls onSave
 * only when validation returns no error. The existing meta is copied when present, otherwise a
 * default ScheduleMetaEntity, so fields this form does not edit keep their values.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.ScheduleMetaEntity

internal class SemesterSaveClick(private val meta: ScheduleMetaEntity?, private val onSave: (ScheduleMetaEntity, () -> Unit, (String) -> Unit) -> Unit, private val semester: MutableState<String>, private val className: MutableState<String>, private val major: MutableState<String>, private val start: MutableState<String>, private val end: MutableState<String>, private val weeks: MutableIntState, private val override: MutableState<Int?>, private val error: MutableState<String?>, private val saving: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Name fields are trimmed but dates go in as typed, so a name of only spaces reaches
        // validation as empty.
        val next = (meta ?: ScheduleMetaEntity()).copy(semester = semester.value.trim(), className = className.value.trim(), major = major.value.trim(), startDate = start.value, endDate = end.value, totalWeeks = weeks.intValue, currentWeekOverride = override.value)
        // Overwrites any earlier error, including one left by a failed save; null means the entity
        // passed.
        error.value = validateSemester(next)
        if (error.value == null) {
            // Set before onSave so the label switches at once; either callback clears it again.
            saving.value = true
            onSave(next, SemesterSavingReset(saving), SemesterSaveFailure(saving, error))
        }
    }
}
