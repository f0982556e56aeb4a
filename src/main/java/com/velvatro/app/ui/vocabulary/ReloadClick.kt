/*
 * Bundles the screen's token, coroutine scope, context and shared state holders into a plain click
 * handler that forwards them unchanged to reload. Because it keeps the MutableState objects rather
 * than their values, each click works on whatever those states hold at that moment.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ReloadClick(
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
        // No refreshStory argument is given here, so reload runs with its default for that
        // parameter.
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
        )
    }
}
