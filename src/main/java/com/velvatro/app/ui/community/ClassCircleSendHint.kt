/*
 * Composable placeholder lambda that reads the current room through getRoom and picks hint text
 * for a campus-wall post, a private message or a class-group message.
 */
package com.velvatro.app.ui.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ClassCircleSendHint(private val roomDelegate: MutableState<String>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val room = getRoom(roomDelegate)
        // Any room value other than "wall" or "private" falls back to the class-group text.
        Text(if (room == "wall") "发布到校园墙…" else if (room == "private") "发送私信…" else "发送到班级群…")
    }
}
