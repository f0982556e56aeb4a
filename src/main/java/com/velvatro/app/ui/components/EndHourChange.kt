/*
 * Writes the picked value into the end-hour state exactly as received.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class EndHourChange(
    private val endHourState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        endHourState.intValue = value
    }
}
