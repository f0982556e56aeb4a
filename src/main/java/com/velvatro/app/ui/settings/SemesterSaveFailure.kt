/*
 * Ends the saving state and stores the failure message, so the error shows and the save button
 * label leaves its busy text.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterSaveFailure(private val saving: MutableState<Boolean>, private val error: MutableState<String?>) : (String) -> Unit {
    override fun invoke(message: String) {
        saving.value = false
        error.value = message
    }
}
