/*
 * Callback that resets the shared discard flag to false when invoked.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class DiscardDismissAction(
    private val discard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        discard.value = false
    }
}
