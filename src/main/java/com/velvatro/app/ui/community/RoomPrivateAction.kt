/*
 * Click handler that switches the shared room state to private messages.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState

private class RoomPrivateAction(
    private val room: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        room.value = "private"
    }

}
