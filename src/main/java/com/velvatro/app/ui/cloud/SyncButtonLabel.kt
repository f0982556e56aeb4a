/*
 * Button label that shows the syncing text only while busy and the status still equals it. A busy
 * logout keeps the normal label.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SyncButtonLabel(busy: MutableState<Boolean>, status: MutableState<String>) {
    val syncingLabel = if (busy.value && status.value == "正在同步课表…") "正在同步课表…" else "立即同步课表"
    Text(syncingLabel)
}
