/*
 * Click handler that toggles the expanded word: tapping the open word clears it, otherwise selects
 * this word.
 */
package com.velvatro.app.ui.vocabulary

import androidx.compose.runtime.MutableState

internal class WordSelectAction(
    private val expanded: Boolean,
    private val word: VocabularyWord,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (expanded) null else word.word
    }

}
