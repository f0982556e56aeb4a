/*
 * Sets the edit target to null and leaves the time and error states unchanged.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

internal class ClearTargetAction(
    private val targetState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        targetState.value = null
    }
}
