/*
 * Flips the shared running flag, so successive calls alternate between start and stop.
 */
package com.velvatro.app.ui.run

import androidx.compose.runtime.MutableState

internal class ToggleRunningAction(
    private val running: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        running.value = !running.value
    }
}
