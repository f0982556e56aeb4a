/*
 * Click handler for choosing the CET6 level: it overwrites the level state and then hands the
 * screen's token, scope, context and state holders to saveSettings. Apart from the level constant,
 * it matches Cet4Click step for step.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class Cet6Click(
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
        // The state is updated first so that readers of level see CET6 immediately. The same
        // constant is also passed as nextLevel, so saveSettings gets it directly as an argument.
        level.value = "CET6"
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
            nextLevel = "CET6",
        )
    }
}
