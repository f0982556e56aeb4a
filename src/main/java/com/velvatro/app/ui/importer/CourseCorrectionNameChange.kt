/*
 * Callback that copies each edited course-name value into the shared form state.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class CourseCorrectionNameChange(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }
}
