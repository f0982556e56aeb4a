/*
 * Stores each edit of the class name as typed; SemesterSaveClick trims it only when saving.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterChangedClassName(private val className: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        className.value = text
    }
}
