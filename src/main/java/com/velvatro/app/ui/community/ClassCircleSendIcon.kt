/*
 * Composable content for the send button. It shows a small progress spinner while the sending flag
 * read through getSending is true, and the send icon otherwise.
 */
package com.velvatro.app.ui.community

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ClassCircleSendIcon(private val sending: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        if (getSending(sending)) {
                            // The spinner stays visible from the moment ClassCircleSendClick
                            // raises the flag until its finally block clears it.
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Outlined.Send, contentDescription = "发送")
                        }
    }
}
