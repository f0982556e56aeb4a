/*
 * Makes the start date the picker target by writing the "start" key into dateTarget.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterOpenStartDatePicker(private val dateTarget: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        dateTarget.value = "start"
    }
}
