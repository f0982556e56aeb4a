/*
 * Copies each wheel change into shared state, which WheelConfirmAction reads when confirming.
 */
package com.velvatro.app.ui.settings

internal class WheelValueChangeAction(
    private val wheelValue: androidx.compose.runtime.MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        wheelValue.intValue = value
    }
}
