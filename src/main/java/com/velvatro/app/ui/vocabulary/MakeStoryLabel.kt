/*
 * Composable content for the story button's row: the AutoAwesome icon, a 6dp gap, and a text that
 * reads the busy state each time it recomposes.
 */
package com.velvatro.app.ui.vocabulary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MakeStoryLabel(private val busy: androidx.compose.runtime.MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // While busy is true the label shows "生成中…" (generating); otherwise it shows "生成今日故事"
        // (generate today's story).
        Icon(Icons.Outlined.AutoAwesome, null); Spacer(Modifier.width(6.dp)); Text(if (busy.value) "生成中…" else "生成今日故事")
    }
}
