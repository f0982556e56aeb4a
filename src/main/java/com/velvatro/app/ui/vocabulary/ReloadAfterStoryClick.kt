/*
 * Click handler that calls reload with the screen's token, scope, context and shared state
 * holders. It matches ReloadClick argument for argument, except that it passes refreshStory = true
 * instead of leaving that parameter at its default.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ReloadAfterStoryClick(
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
) : () -> Unit {
    override fun invoke() {
        // busy is the same holder that the refresh button passes to reload, so both paths read and
        // write one shared flag.
        reload(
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
            refreshStory = true,
        )
    }
}
