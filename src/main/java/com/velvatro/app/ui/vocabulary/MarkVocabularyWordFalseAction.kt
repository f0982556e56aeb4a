/*
 * Click handler that calls markWord with the flag false for one word, forwarding the captured
 * screen state and token.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MarkVocabularyWordFalseAction(
    private val word: VocabularyWord,
    private val token: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val words: MutableState<List<VocabularyWord>>,
    private val level: MutableState<String>,
    private val dailyCount: MutableState<Float>,
    private val learned: MutableState<Int>,
    private val total: MutableState<Int>,
    private val selected: MutableState<String?>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    /**
     * Differs from MarkWordTrueAction only in this final argument. Because the states are shared
     * objects, updates made inside markWord reach the rest of the screen directly.
     */
    override fun invoke() = markWord(token, scope, context, words, level, dailyCount, learned, total, selected, notice, word, false)

}
