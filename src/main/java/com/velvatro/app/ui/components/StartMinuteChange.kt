/*
 * Writes the picked value into the start-minute state unchanged; the range is only checked on
 * save.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class StartMinuteChange(
    private val startMinuteState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        startMinuteState.intValue = value
    }
}
