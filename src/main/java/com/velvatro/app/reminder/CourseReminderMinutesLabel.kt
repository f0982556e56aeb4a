/*
 * Shows the reminder lead time in a row. A value of zero uses the at-class wording, and any other
 * value shows the minute count.
 */
package com.velvatro.app.reminder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.minuteLabel(
    minutes: MutableState<Int>
) {
    Text(if (minutes.value == 0) "提醒时间 · 上课时" else "提醒时间 · 提前 ${minutes.value} 分钟")
}
