/*
 * Confirm callback for a number wheel. With target "total" it commits the wheel value as the total
 * weeks; otherwise it commits it as the manual current-week override. It then clears the error and
 * the wheel target.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class WheelConfirmAction(
    private val target: String,
    private val wheelValueDelegate: androidx.compose.runtime.MutableIntState,
    private val weeksDelegate: androidx.compose.runtime.MutableIntState,
    private val overrideDelegate: MutableState<Int?>,
    private val errorDelegate: MutableState<String?>,
    private val wheelTargetDelegate: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        if (target == "total") {
            // For example, a new total of 16 with an override of 18 leaves the override at 16,
            // while a null override stays null.
            weeksDelegate.intValue = wheelValueDelegate.intValue
            // A manual current week must stay within the new total.
            overrideDelegate.value = overrideDelegate.value
                ?.coerceAtMost(weeksDelegate.intValue)
        } else {
            // This path sets the override directly, with no check against the total.
            overrideDelegate.value = wheelValueDelegate.intValue
        }
        errorDelegate.value = null
        wheelTargetDelegate.value = null
    }
}
