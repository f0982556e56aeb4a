/*
 * Dismiss callback that clears the shared wheel target without committing the wheel value.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class WheelDismissAction(
    private val wheelTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        wheelTarget.value = null
    }
}
