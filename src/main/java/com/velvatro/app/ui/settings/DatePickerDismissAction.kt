/*
 * Dismiss callback that clears the shared date target and leaves both date values unchanged.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class DatePickerDismissAction(
    private val dateTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dateTarget.value = null
    }
}
