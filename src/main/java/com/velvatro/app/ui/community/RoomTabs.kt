/*
 * Renders three tabs that set one shared room key to "wall", "class" or "private". A tab is shown
 * as selected when the key equals that tab's value.
 */
package com.velvatro.app.ui.community

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

@Composable
private fun RoomTabs(room: MutableState<String>) {
    // remember keeps one click lambda per tab across recompositions, and each lambda always writes
    // that tab's fixed key.
    Tab(selected = room.value == "wall", onClick = remember { { room.value = "wall" } }, text = {
        Text("墙报", fontSize = 12.sp)
    })
    Tab(selected = room.value == "class", onClick = remember { { room.value = "class" } }, text = {
        Text("班级", fontSize = 12.sp)
    })
    Tab(selected = room.value == "private", onClick = remember { { room.value = "private" } }, text = {
        Text("私信", fontSize = 12.sp)
    })
}
