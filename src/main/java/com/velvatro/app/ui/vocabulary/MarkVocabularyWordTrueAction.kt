/*
 * Click handler that calls markWord with the flag true for one word, passing along the screen
 * state captured at construction.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MarkVocabularyWordTrueAction(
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
     * The same MutableState objects go to markWord unchanged, so any change it makes to them is
     * seen by every composable that reads those states.
     */
    override fun invoke() = markWord(token, scope, context, words, level, dailyCount, learned, total, selected, notice, word, true)

}
