/*
 * Callback that stores the raw section text, which is split into start and end on save.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class CourseCorrectionSectionChange(private val sectionState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        sectionState.value = value
    }
}
