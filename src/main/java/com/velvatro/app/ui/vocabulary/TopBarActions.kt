/*
 * Supplies the top bar's action content as a composable RowScope lambda holding a single refresh
 * button. It carries the same token, scope, context and state holders as ReloadClick and hands
 * them straight to it, so tapping refresh triggers reload against the screen's live state.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class TopBarActions(
    private val token: String,
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
    private val words: androidx.compose.runtime.MutableState<List<VocabularyWord>>,
    private val level: androidx.compose.runtime.MutableState<String>,
    private val dailyCount: androidx.compose.runtime.MutableState<Float>,
    private val learned: androidx.compose.runtime.MutableState<Int>,
    private val total: androidx.compose.runtime.MutableState<Int>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = ReloadClick(
                token = token,
                scope = scope,
                busy = busy,
                context = context,
                words = words,
                level = level,
                dailyCount = dailyCount,
                learned = learned,
                total = total,
                notice = notice,
            ),
            content = { Icon(Icons.Default.Refresh, null) },
        )
    }
}
