/*
 * Builds the wordbook screen's rows by acting as a function applied to a LazyListScope. It adds a
 * header, then a row for the selected entry if there is one, then either an empty-state row or a
 * filter row followed by one row per filtered entry. The shared state holders are passed on to the
 * row builders.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.velvatro.app.ui.theme.UiQuality

internal class VocabularyWordbookLazyContent(
    private val filtered: List<WordbookEntry>,
    private val quality: UiQuality,
    private val entries: MutableState<List<WordbookEntry>>,
    private val query: MutableState<String>,
    private val filter: MutableState<String>,
    private val selected: MutableState<WordbookEntry?>,
    private val tts: TextToSpeech?,
    private val context: Context,
    private val onBack: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(content = headerItem(quality, entries, query, filter))
        // Reading selected.value once means the null check and the row use the same entry.
        val selectedEntry = selected.value
        if (selectedEntry != null) {
            lazyColumn.item(content = selectedEntryItem(quality, selectedEntry, tts, context, entries, selected))
        }
        if (filtered.isEmpty()) {
            lazyColumn.item(content = emptyItem(quality, onBack))
            // Returning here leaves out the filter row and the entry rows when filtered is empty.
            return
        }
        lazyColumn.item(content = filterItem(filtered, filter))
        lazyColumn.items(
            count = filtered.size,
            key = { index -> filtered[index].entryKey() },
            itemContent = entryItem(filtered, selected)
        )
    }
}
