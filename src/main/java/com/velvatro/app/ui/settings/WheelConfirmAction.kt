/*
 * Confirm callback for a number wheel. With target "total" it commits the wheel value as the total
 * weeks; otherwise it commits it as the manual current-week override. It then clears the error and
 * the wheel target.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class WheelConfirmAction(
    private val target: String,
    private val wheelValue: androidx.compose.runtime.MutableIntState,
    private val weeks: androidx.compose.runtime.MutableIntState,
    private val override: MutableState<Int?>,
    private val error: MutableState<String?>,
    private val wheelTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (target == "total") {
            // For example, a new total of 16 with an override of 18 leaves the override at 16,
            // while a null override stays null.
            weeks.intValue = wheelValue.intValue
            // A manual current week must stay within the new total.
            override.value = override.value
                ?.coerceAtMost(weeks.intValue)
        } else {
            // This path sets the override directly, with no check against the total.
            override.value = wheelValue.intValue
        }
        error.value = null
        wheelTarget.value = null
    }
}
