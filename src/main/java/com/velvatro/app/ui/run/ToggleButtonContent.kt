/*
 * Fills a button row with an icon and a label that follow the shared running flag. While running
 * it shows the stop icon and one label, and otherwise it shows the play icon and the other label.
 * It reads the state during composition, so the button recomposes whenever the flag changes.
 */
package com.velvatro.app.ui.run

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ToggleButtonContent(
    private val running: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Icon(
            if (running.value) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
            contentDescription = null
        )
        // A 6 dp gap separates the icon from the label.
        Spacer(Modifier.width(6.dp))
        Text(if (running.value) "暂停记录" else "开始模拟")
    }
}
