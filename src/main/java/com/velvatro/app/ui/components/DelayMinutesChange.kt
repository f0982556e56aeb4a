/*
 * Stores the picked delay in minutes unchanged; its sign comes from the direction flag.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class DelayMinutesChange(
    private val delayMinutesState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        delayMinutesState.intValue = value
    }
}
