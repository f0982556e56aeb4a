/*
 * Holds fixed text labels as RowScope composable lambdas, one per notice screen button. The last
 * lambda pairs the final label with a text button that sets AppNotices.popup to null.
 */
package com.velvatro.app.notice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Each value is created once, when the object is first accessed, so every use shares that same
 * lambda instance.
 */
internal object NoticeScreenLabels {
  internal val back: @Composable RowScope.() -> Unit = { Text("‹ 返回") }

  internal val refresh: @Composable RowScope.() -> Unit = { Text("刷新") }

  internal val markAllRead: @Composable RowScope.() -> Unit = { Text("全部已读") }

  internal val enableNotifications: @Composable RowScope.() -> Unit = { Text("开启通知") }

  internal val close: @Composable RowScope.() -> Unit = { Text("关闭") }

  internal val viewNotice: @Composable RowScope.() -> Unit = { Text("查看公告") }

  /**
   * The dismiss button in laterButton uses this as its content, so changing this label also changes
   * that button's text.
   */
  internal val later: @Composable RowScope.() -> Unit = { Text("稍后查看") }

  // Button that dismisses the notice popup.
  internal val laterButton: @Composable () -> Unit = {
      TextButton(onClick = { AppNotices.popup.value = null }, content = later)
  }
}
