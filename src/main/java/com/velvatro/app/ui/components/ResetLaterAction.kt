/*
 * Sets the direction flag to false, which makes the shift negative, and clears any stale error.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

internal class ResetLaterAction(
    private val laterState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        laterState.value = false
        errorState.value = null
    }
}
