/*
 * Confirm callback for a date picker. It turns the selected day into an ISO yyyy-MM-dd string and
 * stores it in the start or end value chosen by target. It then clears the shared error and the
 * date target.
 */
package com.velvatro.app.ui.settings

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class DatePickerConfirmAction(
    private val state: DatePickerState,
    private val target: String,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val error: MutableState<String?>,
    private val dateTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // This throws when no day is selected, so it must only be invoked once selectedDateMillis
        // is non-null.
        val millis = state.selectedDateMillis!!
        // The picker reports the selected day as UTC midnight.
        val iso = Instant.ofEpochMilli(millis)
            .atZone(ZoneOffset.UTC)
            .toLocalDate()
            .toString()
        // Any target other than "start" writes the end date.
        if (target == "start") {
            start.value = iso
        } else {
            end.value = iso
        }
        error.value = null
        dateTarget.value = null
    }
}
