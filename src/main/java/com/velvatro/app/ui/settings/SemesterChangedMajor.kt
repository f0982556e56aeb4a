/*
 * Stores each edit of the major as typed; SemesterSaveClick trims it only when saving.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterChangedMajor(private val major: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        major.value = text
    }
}
