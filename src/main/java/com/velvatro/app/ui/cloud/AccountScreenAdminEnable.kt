/*
 * Turns the admin flag on through accountScreenSetAdmin when invoked.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

internal class AccountScreenAdminEnable(
    private val admin: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() = accountScreenSetAdmin(admin, true)
}
