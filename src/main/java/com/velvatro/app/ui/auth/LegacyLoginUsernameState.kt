/*
 * Supplies a new empty username state on each call, so callers never share one MutableState.
 */
package com.velvatro.app.ui.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the username field on the login screen. */
object LegacyLoginUsernameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
