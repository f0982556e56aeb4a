/*
 * Opens the week-count wheel, preloading it with the current total.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SemesterWheelTotal(private val weeks: MutableIntState, private val wheelValue: MutableIntState, private val wheelTarget: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Clamped to 1..60, so 0 shows as 1 and 75 as 60.
        wheelValue.intValue = weeks.intValue.coerceIn(1, 60)
        wheelTarget.value = "total"
    }
}
