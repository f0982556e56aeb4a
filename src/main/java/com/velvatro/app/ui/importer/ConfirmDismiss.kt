/*
 * Closes the confirmation dialog by setting the shared confirm flag to false.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class ConfirmDismiss(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { setConfirm(confirm, false) }
}
