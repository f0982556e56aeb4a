/*
 * The rows of the wordbook list: the header with the search field and the status filter, the
 * opened entry with its pronunciation button, the empty state, the count line and one row per
 * entry. wordbookBody hands the screen's values and setters to VocabularyWordbookLazyContent
 * through states that pass each write on to the screen's own setter.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.UiQuality

/** The filter labels the screen matches: all, known, not yet learned. */
internal val WordbookFilters = listOf("全部", "已掌握", "未学习")

/**
 * The word text serves as the entry's key, so a row keeps its item state when filtering reorders
 * the list.
 */
internal fun WordbookEntry.entryKey(): Any = word

/** A state whose writes go to the screen's setter; the screen then recomposes with the new value. */
private class RelayState<T>(private val current: T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * get returns the value captured at construction, and set only forwards. A write is therefore
     * visible only after the screen recomposes and builds a new RelayState.
     */
    override var value: T
        get() = current
        set(next) = set(next)
    /**
     * Destructuring yields the same captured value and the forwarding setter.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}

/**
 * The entries relay drops writes, so the header's counts only ever reflect the screen's list. A
 * query write calls onQueryChange and then onSearch. The built content is applied to this
 * LazyListScope.
 */
internal fun LazyListScope.wordbookBody(
    filtered: List<WordbookEntry>,
    entries: List<WordbookEntry>,
    filter: String,
    query: String,
    selected: WordbookEntry?,
    quality: UiQuality,
    tts: TextToSpeech?,
    context: Context,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onFilterChange: (String) -> Unit,
    onSelect: (WordbookEntry?) -> Unit,
    onSearch: (String) -> Unit
) = VocabularyWordbookLazyContent(
    filtered, quality, RelayState(entries) {}, RelayState(query) { onQueryChange(it); onSearch(it) },
    RelayState(filter, onFilterChange), RelayState(selected, onSelect), tts, context, onBack
)(this)

/**
 * The counts come from all entries, not the filtered ones, so they stay the same while searching
 * or filtering.
 */
internal fun headerItem(
    quality: UiQuality,
    entries: MutableState<List<WordbookEntry>>,
    query: MutableState<String>,
    filter: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    GlassSurface(quality, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("共 ${entries.value.size} 个生词，已掌握 ${entries.value.count { it.known }} 个", style = MaterialTheme.typography.titleMedium)
            // Each keystroke writes query.value, which through wordbookBody's relay calls both
            // onQueryChange and onSearch.
            OutlinedTextField(query.value, { query.value = it }, label = { Text("搜索单词或释义") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip writes its own label as the filter, so the stored filter is always one
                // of the WordbookFilters strings.
                WordbookFilters.forEach { label ->
                    FilterChip(selected = filter.value == label, onClick = { filter.value = label }, label = { Text(label) })
                }
            }
        }
    }
}

internal fun selectedEntryItem(
    quality: UiQuality,
    entry: WordbookEntry,
    tts: TextToSpeech?,
    context: Context,
    entries: MutableState<List<WordbookEntry>>,
    selected: MutableState<WordbookEntry?>
): @Composable LazyItemScope.() -> Unit = {
    GlassSurface(quality, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row {
                Text(entry.word, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // QUEUE_FLUSH drops any speech still queued. A missing engine and an ERROR return
                // from speak both lead to the same toast.
                IconButton(onClick = {
                    @Suppress("DEPRECATION")
                    if (tts == null || tts.speak(entry.word, TextToSpeech.QUEUE_FLUSH, null, "wordbook-word") == TextToSpeech.ERROR) {
                        Toast.makeText(context, "发音不可用，请检查系统文字转语音设置", Toast.LENGTH_SHORT).show()
                    }
                }) { Icon(Icons.Default.VolumeUp, contentDescription = "发音") }
            }
            // Blank optional fields are skipped, so the card shrinks to the word and its meaning.
            if (entry.phonetic.isNotBlank()) Text(entry.phonetic, color = MaterialTheme.colorScheme.primary)
            Text("${entry.partOfSpeech} ${entry.meaning}".trim(), style = MaterialTheme.typography.titleMedium)
            if (entry.example.isNotBlank()) Text(entry.example, fontWeight = FontWeight.Medium)
            if (entry.exampleZh.isNotBlank()) Text(entry.exampleZh, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (entry.memory.isNotBlank()) Text("记忆：${entry.memory}", color = MaterialTheme.colorScheme.primary)
            // Writing null through selected closes this card.
            TextButton(onClick = { selected.value = null }) { Text("收起") }
        }
    }
}

internal fun emptyItem(quality: UiQuality, onBack: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    GlassSurface(quality, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("没有符合条件的生词", style = MaterialTheme.typography.titleMedium)
            Text("在每日词汇里学习的单词会收进生词本。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // onBack is the only way out from here.
            TextButton(onClick = onBack) { Text("返回") }
        }
    }
}

/**
 * The line shows the current filter and the filtered count, for example "已掌握 · 4 个".
 */
internal fun filterItem(filtered: List<WordbookEntry>, filter: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
    Text("${filter.value} · ${filtered.size} 个", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

/**
 * The index is used directly on filtered, so the caller must pass the same list its item count
 * came from. A tap writes this entry into selected.
 */
internal fun entryItem(filtered: List<WordbookEntry>, selected: MutableState<WordbookEntry?>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = filtered[index]
    Column(Modifier.fillMaxWidth().clickable { selected.value = entry }.padding(vertical = 6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(entry.word, fontWeight = FontWeight.SemiBold)
            Text(entry.phonetic, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (entry.known) Text("已掌握", color = MaterialTheme.colorScheme.primary)
        }
        // trim drops the leading space left by an empty partOfSpeech.
        Text("${entry.partOfSpeech} ${entry.meaning}".trim(), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
