/*
 * Writes the picked value into the start-hour state as given, with no range check.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class StartHourChange(
    private val startHourState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        startHourState.intValue = value
    }
}
