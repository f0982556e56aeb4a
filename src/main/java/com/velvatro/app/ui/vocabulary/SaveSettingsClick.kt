/*
 * Click handler that forwards the current token, scope, settings states and word-list states to
 * saveSettings without changing any of them first. Unlike Cet4Click and Cet6Click it passes no
 * nextLevel, so saveSettings runs with its default for that argument and with whatever value the
 * level state already holds.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class SaveSettingsClick(
    private val token: String,
    private val scope: CoroutineScope,
    private val dailyCount: androidx.compose.runtime.MutableState<Float>,
    private val level: androidx.compose.runtime.MutableState<String>,
    private val savingSettings: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
    private val words: androidx.compose.runtime.MutableState<List<VocabularyWord>>,
    private val learned: androidx.compose.runtime.MutableState<Int>,
    private val total: androidx.compose.runtime.MutableState<Int>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        saveSettings(
            token = token,
            scope = scope,
            dailyCount = dailyCount,
            level = level,
            savingSettings = savingSettings,
            context = context,
            words = words,
            learned = learned,
            total = total,
            notice = notice,
        )
    }
}
