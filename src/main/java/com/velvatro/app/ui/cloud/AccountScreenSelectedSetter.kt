/*
 * Forwards each chosen string to accountScreenSetSelected instead of writing the selected state
 * directly.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

internal class AccountScreenSelectedSetter(
    private val selected: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(value: String) = accountScreenSetSelected(selected, value)
}
