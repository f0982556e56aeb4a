/*
 * Click handler for choosing the CET4 level: it first sets the level state and then calls
 * saveSettings. The same token, scope, context and state holders that SaveSettingsClick uses are
 * forwarded unchanged.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class Cet4Click(
    private val level: androidx.compose.runtime.MutableState<String>,
    private val token: String,
    private val scope: CoroutineScope,
    private val dailyCount: androidx.compose.runtime.MutableState<Float>,
    private val savingSettings: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
    private val words: androidx.compose.runtime.MutableState<List<VocabularyWord>>,
    private val learned: androidx.compose.runtime.MutableState<Int>,
    private val total: androidx.compose.runtime.MutableState<Int>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state before the call makes any composable that reads level recompose with
        // the new choice. The nextLevel argument below repeats the same constant, so the value
        // also reaches saveSettings as an argument, apart from the state holder.
        level.value = "CET4"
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
            nextLevel = "CET4",
        )
    }
}
