/*
 * Makes the end date the picker target by writing the "end" key into dateTarget.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterOpenEndDatePicker(private val dateTarget: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        dateTarget.value = "end"
    }
}
