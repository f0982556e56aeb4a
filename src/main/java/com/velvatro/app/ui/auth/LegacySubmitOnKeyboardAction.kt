/*
 * Turns a plain submit callback into a keyboard action handler that ignores its scope.
 */
package com.velvatro.app.ui.auth

import androidx.compose.foundation.text.KeyboardActionScope

internal class LegacySubmitOnKeyboardAction(
    private val submit: () -> Unit
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        submit()
    }
}
