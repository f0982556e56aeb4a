/*
 * Closes the minute picker by clearing picking, leaving draft and minutes unchanged.
 */
package com.velvatro.app.reminder

import androidx.compose.runtime.MutableState

internal class ClosePickerAction(
    private val picking: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        picking.value = false
    }
}
