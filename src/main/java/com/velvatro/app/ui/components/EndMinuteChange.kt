/*
 * Writes the picked value into the end-minute state unchanged, with no range check.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class EndMinuteChange(
    private val endMinuteState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        endMinuteState.intValue = value
    }
}
