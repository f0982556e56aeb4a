/*
 * Click handler that switches the shared room state to the class room.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState

private class RoomClassAction(
    private val room: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        room.value = "class"
    }

}
