/*
 * Callback that stores the raw weeks text, which ImportValues converts when the correction is
 * saved.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class CourseCorrectionWeeksChange(private val weeksState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        weeksState.value = value
    }
}
