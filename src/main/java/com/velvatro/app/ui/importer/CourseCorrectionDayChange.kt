/*
 * Callback that stores the raw day text, which is parsed only when the correction is saved.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class CourseCorrectionDayChange(private val dayState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        dayState.value = value
    }
}
