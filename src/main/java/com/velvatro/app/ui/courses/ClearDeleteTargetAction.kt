/*
 * Clears the delete target without deleting, so the course stays untouched.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState

internal class ClearDeleteTargetAction(
    private val deleteTargetState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetState.value = null
    }
}
