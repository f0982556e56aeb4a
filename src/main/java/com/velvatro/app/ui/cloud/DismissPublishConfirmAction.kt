/*
 * Dismiss handler that only hides the publish confirmation and sends nothing to the server.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

private class DismissPublishConfirmAction(
    private val publishConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        publishConfirm.value = false
    }

}
