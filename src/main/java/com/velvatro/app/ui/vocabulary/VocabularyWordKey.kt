/*
 * Keys each list item by its word text, ignoring the index.
 */
package com.velvatro.app.ui.vocabulary

internal object VocabularyWordKey : (Int, VocabularyWord) -> Any {
    override fun invoke(index: Int, word: VocabularyWord): Any = word.word

}
