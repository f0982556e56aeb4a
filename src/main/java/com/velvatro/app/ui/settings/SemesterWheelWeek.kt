/*
 * Opens the wheel for the current-week override, preloading it with the override value.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SemesterWheelWeek(private val override: MutableState<Int?>, private val weeks: MutableIntState, private val wheelValue: MutableIntState, private val wheelTarget: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Requires a non-null override, as SemesterOverrideToggle leaves it when unchecked;
        // clamped the same way, so 20 with 16 weeks shows 16.
        wheelValue.intValue = override.value!!.coerceIn(1, weeks.intValue.coerceIn(1, 60))
        wheelTarget.value = "week"
    }
}
