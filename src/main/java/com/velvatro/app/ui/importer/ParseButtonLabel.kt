/*
 * Parse button label that reads the busy flag on each recomposition. It shows a processing message
 * while busy and a parse-preview prompt otherwise.
 */
package com.velvatro.app.ui.importer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ParseButtonLabel(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(text = if (readBusy(busy)) "正在处理…" else "解析预览")
    }
}
