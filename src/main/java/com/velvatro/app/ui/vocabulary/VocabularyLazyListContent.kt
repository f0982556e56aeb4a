/*
 * Builds the vocabulary screen's lazy list in a fixed order: a header, an optional notice, an
 * optional busy indicator, a title, one row per word and an optional story. The class is itself a
 * function of LazyListScope, so it can be passed straight in as list content. It reads the shared
 * mutable states each time it runs and hands those same states to the item composables.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import com.velvatro.app.ui.theme.UiQuality
import kotlinx.coroutines.CoroutineScope

internal class VocabularyLazyListContent(
    private val quality: UiQuality,
    private val onOpenFlashcards: () -> Unit,
    private val dailyCount: MutableState<Float>,
    private val learned: MutableState<Int>,
    private val total: MutableState<Int>,
    private val savingSettings: MutableState<Boolean>,
    private val token: String,
    private val scope: CoroutineScope,
    private val level: MutableState<String>,
    private val context: Context,
    private val words: MutableState<List<VocabularyWord>>,
    private val notice: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val story: MutableState<VocabularyStory?>,
    private val selected: MutableState<String?>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) = lazyColumn.run {
        item {
            VocabularyHeaderItem(
                quality, onOpenFlashcards, dailyCount, learned, total, savingSettings, token,
                scope, level, context, words, notice, busy, story
            )(this)
        }
        // The notice is read once into a local, so the null check and the shown item use the same
        // value.
        val noticeValue = notice.value
        if (noticeValue != null) {
            item {
                NoticeItem(noticeValue)
            }
        }
        // While busy is false, no indicator item is added at all.
        if (busy.value) {
            item {
                BusyIndicatorItem()
            }
        }
        item {
            WordListTitleItem()
        }
        // Each row gets its own word plus the whole words state, not only the snapshot read here.
        val list = words.value
        // Each word row is keyed by its position in the list
        itemsIndexed(list, key = { index, _ -> index }) { index, word ->
            VocabularyWordItem(
                index, word, selected, token, scope, context, words, level,
                dailyCount, learned, total, notice
            )
        }
        // The story is added last, below every word row, and only when it is non-null.
        val storyValue = story.value
        if (storyValue != null) {
            item {
                StoryItem(quality, storyValue)
            }
        }
    }
}
