/*
 * Clears the color target without saving anything, so course colors stay unchanged.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState

internal class ClearColorTargetAction(
    private val colorTargetState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        colorTargetState.value = null
    }
}
