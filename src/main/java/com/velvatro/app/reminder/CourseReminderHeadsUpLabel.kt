/*
 * Labels the heads-up button with the manage wording when headsUp is true and the enable wording
 * when it is false.
 */
package com.velvatro.app.reminder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.headsUpLabel(
    headsUp: MutableState<Boolean>
) {
    Text(if (headsUp.value) "管理横幅 / 悬浮通知" else "开启横幅 / 悬浮通知")
}
