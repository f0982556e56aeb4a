/*
 * Labels the test button with the five-second test prompt by default, and with a go-to-home-screen
 * hint once testing is true.
 */
package com.velvatro.app.reminder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.testLabel(
    testing: MutableState<Boolean>
) {
    Text(if (testing.value) "即将提醒，可返回桌面查看" else "5 秒后测试提醒")
}
