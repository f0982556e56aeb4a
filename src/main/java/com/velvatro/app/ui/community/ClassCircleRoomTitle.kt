/*
 * Shows the title for the current room, recomposing when room.value changes.
 */
package com.velvatro.app.ui.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ClassCircleRoomTitle(
    private val room: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Text(
            when (room.value) {
                "wall" -> "校园墙"
                "private" -> "私信"
                else -> "班级圈"
            }
        )
    }

}
