/*
 * The parts of the daily vocabulary screen: the progress hero with the daily-count slider, the
 * CET4/CET6 level selector, the story panel, one expandable word card and the empty state. They
 * hold no state of their own beyond the story's Chinese toggle; every change goes back through the
 * callbacks the screen passes.
 */
package com.velvatro.app.ui.vocabulary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvatro.app.ui.theme.Amber
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.Muted
import com.velvatro.app.ui.theme.UiQuality

/**
 * The getter ignores which UiQuality it is called on and always returns Amber. These parts use it
 * for the story's focus words and the word card's "已掌握" label.
 */
internal val UiQuality.gold: Color get() = Amber
/**
 * The getter ignores the receiver just like gold and always returns Muted. These parts use it for
 * secondary text in the hero, the story panel and the word card.
 */
internal val UiQuality.muted: Color get() = Muted

/** The two levels the server serves, with their labels. */
internal val VocabularyLevels = listOf("CET4" to "四级", "CET6" to "六级")

/**
 * The slider position and the counts come only from the arguments, so this composable owns none of
 * them. The words list is used only to count entries still marked unknown, which may differ from
 * total - learned.
 */
@Composable
internal fun VocabularyHero(
    ui: UiQuality,
    words: List<VocabularyWord>,
    learned: Int,
    total: Int,
    dailyCount: Int,
    savingSettings: Boolean,
    onCountChange: (Int) -> Unit,
    onApplyCount: (Int) -> Unit,
    onOpenFlashcards: () -> Unit,
    onQuickRefresh: () -> Unit
) {
    GlassSurface(ui, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("今日进度 $learned / $total", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The guard keeps an empty day at 0 instead of dividing by zero. With learned 3 and
            // total 12 the bar reads 3 / 12f = 0.25.
            LinearProgressIndicator(progress = { if (total > 0) learned / total.toFloat() else 0f }, modifier = Modifier.fillMaxWidth())
            // The pending count comes from the loaded list's known flags, not from learned and
            // total. If the server's counts cover more words than the list holds, the two numbers
            // can disagree.
            Text("还有 ${words.count { !it.known }} 个待学习 · 每日 $dailyCount 个", color = ui.muted)
            // The count follows the thumb while dragging and is saved once when the drag ends.
            // The end may come before a recomposition, so the thumb's last value is kept here.
            var moved by remember { mutableStateOf(dailyCount) }
            // The thumb only moves if the caller feeds onCountChange back into dailyCount. The
            // range 5..50 with 8 steps gives 10 positions, 5 apart: 5, 10, … 50, so toInt() never
            // drops a fraction. While a save runs the slider is disabled, so a second save cannot
            // start.
            Slider(
                value = dailyCount.toFloat(),
                onValueChange = { moved = it.toInt(); onCountChange(moved) },
                onValueChangeFinished = { onApplyCount(moved) },
                valueRange = 5f..50f,
                steps = 8,
                enabled = !savingSettings
            )
            // Both buttons only forward to the caller's callbacks. Neither checks savingSettings
            // or any busy state.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpenFlashcards) { Text("卡片学习") }
                OutlinedButton(onClick = onQuickRefresh) { Text("换一组") }
            }
        }
    }
}

@Composable
internal fun LevelSelector(current: String, onSelect: (String) -> Unit) {
    // A tap on the chip already selected does nothing, so onSelect fires only when the level
    // actually changes. The chips appear in VocabularyLevels order, and current is matched against
    // its codes ("CET4", "CET6"), not its labels.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        VocabularyLevels.forEach { (level, label) ->
            FilterChip(selected = current == level, onClick = { if (current != level) onSelect(level) }, label = { Text(label) })
        }
    }
}

/** Shows the story with its Chinese text folded; the make button appears only when onMake is given. */
@Composable
internal fun StoryPanel(ui: UiQuality, story: VocabularyStory?, onMake: (() -> Unit)? = null) {
    // Keying remember on story means a different story, by equality, starts folded again.
    // Recomposing with the same story keeps the reader's toggle.
    var chinese by remember(story) { mutableStateOf(false) }
    GlassSurface(ui, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a story the fixed title and a prompt line show, with no Chinese toggle.
            Text(story?.title ?: "今日词汇故事", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (story == null) {
                Text("用今天的单词编一个小故事，在语境里记单词。", color = ui.muted)
            } else {
                Text(story.english)
                // Each focus entry is its own small gold line, already formatted by whoever built
                // the story.
                story.focusWords.forEach { Text(it, color = ui.gold, style = MaterialTheme.typography.bodySmall) }
                if (chinese) Text(story.chinese, color = ui.muted)
                TextButton(onClick = { chinese = !chinese }) { Text(if (chinese) "收起中文" else "展开中文") }
            }
            // The make button depends only on onMake being passed, so it also shows when a story
            // is already on screen.
            if (onMake != null) OutlinedButton(onClick = onMake) { Text("生成今日故事") }
        }
    }
}

@Composable
internal fun VocabularyWordCard(
    ui: UiQuality,
    word: VocabularyWord,
    expanded: Boolean,
    onToggle: () -> Unit,
    onKeep: () -> Unit,
    onDone: () -> Unit
) {
    // A tap anywhere on the card calls onToggle. Whether it is open is decided by the caller's
    // expanded flag, not by the card.
    GlassSurface(ui, Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(word.word, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(word.phonetic, color = ui.muted)
                if (word.known) Text("已掌握", color = ui.gold)
            }
            // trim drops the leading space when partOfSpeech is empty, so " apple" shows as
            // "apple".
            Text("${word.partOfSpeech} ${word.meaning}".trim())
            // Only when open, each optional field appears only if it has text. family is joined
            // with " · ", so ["act", "action"] shows as "act · action".
            if (expanded) {
                if (word.parts.isNotBlank()) Text("拆分：${word.parts}")
                if (word.root.isNotBlank()) Text("词根：${word.root}")
                if (word.memory.isNotBlank()) Text("记忆：${word.memory}", color = MaterialTheme.colorScheme.primary)
                if (word.family.isNotEmpty()) Text("词族：${word.family.joinToString(" · ")}")
                if (word.example.isNotBlank()) Text(word.example, fontWeight = FontWeight.Medium)
                if (word.exampleZh.isNotBlank()) Text(word.exampleZh, color = ui.muted)
                // Which server call these buttons trigger is up to the caller's onKeep and onDone.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onKeep) { Text("再复习") }
                    Button(onClick = onDone) { Text("记住了") }
                }
            }
        }
    }
}

@Composable
internal fun EmptyVocabularyState(ui: UiQuality, onRefresh: () -> Unit) {
    // The only action here is onRefresh, shown as "换一组".
    GlassSurface(ui, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("今天还没有单词", style = MaterialTheme.typography.titleMedium)
            Text("登录后刷新，或换一组新的单词。", color = ui.muted)
            Button(onClick = onRefresh) { Text("换一组") }
        }
    }
}
