/*
 * Sets the batch flag to false without touching the group, delay or error states.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

internal class ClearBatchAction(
    private val batchState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        batchState.value = false
    }
}
