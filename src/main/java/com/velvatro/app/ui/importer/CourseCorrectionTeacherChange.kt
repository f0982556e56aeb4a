/*
 * Callback that copies each edited teacher value into the shared form state.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class CourseCorrectionTeacherChange(private val teacherState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        teacherState.value = value
    }
}
