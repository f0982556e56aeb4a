/*
 * Click handler that switches the shared room state to the wall room.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState

private class RoomWallAction(
    private val room: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        room.value = "wall"
    }

}
