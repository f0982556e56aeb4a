/*
 * Sets the direction flag to true, which makes the shift positive, and clears any stale error.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

internal class SetLaterTrueAction(
    private val laterState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        laterState.value = true
        errorState.value = null
    }
}
