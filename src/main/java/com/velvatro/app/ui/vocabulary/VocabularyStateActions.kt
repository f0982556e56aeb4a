/*
 * The vocabulary list in its state-holder form, as VocabularyLazyListContent, VocabularyHeaderItem
 * and the click classes beside them use it: each action talks to the cloud service, writes the
 * reply into the screen's MutableState holders and mirrors the words into the widget's preferences
 * through syncWordbook/syncWidget, and reports through the shared notice.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.ui.components.MotionStatus
import com.velvatro.app.ui.theme.UiQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Writes a server payload into the state holders and the widget's preferences. */
internal fun consumeVocabulary(
    context: Context,
    payload: JSONObject,
    words: MutableState<List<VocabularyWord>>,
    level: MutableState<String>,
    dailyCount: MutableState<Float>,
    learned: MutableState<Int>,
    total: MutableState<Int>
) {
    // A payload without a "words" array counts as empty, so the list is cleared rather than kept.
    val array = payload.optJSONArray("words") ?: JSONArray()
    // Array items that are not objects are skipped. Every object item is converted by parseWord,
    // in server order.
    words.value = (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let { parseWord(it) } }
    // When the key is absent, the current level is kept. The same fallback applies to dailyCount
    // below.
    level.value = payload.optString("level", level.value)
    // dailyCount is held as a Float for the slider, and toInt() truncates it before it serves as
    // the fallback.
    dailyCount.value = payload.optInt("dailyCount", dailyCount.value.toInt()).toFloat()
    // words is assigned above, so these fallbacks count the new list. For 12 words with 3 known
    // and no "learned" or "total" keys, the result is learned 3 and total 12.
    learned.value = payload.optInt("learned", words.value.count { it.known })
    total.value = payload.optInt("total", words.value.size)
    // syncWordbook receives the raw payload, not the parsed words.
    syncWordbook(context, payload)
    // Each word is copied field by field into a FlashWord, with "" for the tenth argument. The
    // list is wrapped in a new state holder because syncWidget takes one.
    syncWidget(context, mutableStateOf(words.value.map { FlashWord(it.word, it.phonetic, it.partOfSpeech, it.meaning, it.parts, it.root, it.memory, it.example, it.exampleZh, "", it.known) }))
    // This runs after learned and total are set, so the widget's preferences hold the same counts
    // the screen shows.
    context.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE).edit()
        .putInt("learned", learned.value).putInt("total", total.value).apply()
}

/** Loads today's words; refreshStory asks the server for a fresh batch instead. */
internal fun reload(
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    words: MutableState<List<VocabularyWord>>,
    level: MutableState<String>,
    dailyCount: MutableState<Float>,
    learned: MutableState<Int>,
    total: MutableState<Int>,
    notice: MutableState<String?>,
    refreshStory: Boolean = false
) {
    // busy is set before the request and cleared in finally, so a failed load also re-enables the
    // buttons. A plain load clears the notice, and only a refresh shows a success line.
    scope.launch {
        busy.value = true
        try {
            consumeVocabulary(context, CloudApi.vocabularyToday(token, refreshStory), words, level, dailyCount, learned, total)
            notice.value = if (refreshStory) "已换到新的一组单词" else null
        } catch (error: Exception) {
            notice.value = error.message ?: "词汇加载失败"
        } finally {
            busy.value = false
        }
    }
}

/**
 * The count is sent truncated, together with nextLevel, which defaults to the current level. level
 * itself changes only when consumeVocabulary applies the reply, so the chip switches once the
 * server answers.
 */
internal fun saveSettings(
    token: String,
    scope: CoroutineScope,
    dailyCount: MutableState<Float>,
    level: MutableState<String>,
    savingSettings: MutableState<Boolean>,
    context: Context,
    words: MutableState<List<VocabularyWord>>,
    learned: MutableState<Int>,
    total: MutableState<Int>,
    notice: MutableState<String?>,
    nextLevel: String = level.value
) {
    // This uses savingSettings rather than busy, so only the slider is disabled during a save.
    scope.launch {
        savingSettings.value = true
        try {
            consumeVocabulary(context, CloudApi.vocabularySettings(token, dailyCount.value.toInt(), nextLevel), words, level, dailyCount, learned, total)
            notice.value = "学习计划已更新"
        } catch (error: Exception) {
            notice.value = error.message ?: "学习计划保存失败"
        } finally {
            savingSettings.value = false
        }
    }
}

/**
 * Unlike reload, this writes only the story and leaves the word states untouched.
 */
internal fun makeStory(
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    story: MutableState<VocabularyStory?>,
    notice: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        try {
            // A reply without a "story" object becomes an exception whose message ends up in the
            // notice.
            val item = CloudApi.vocabularyStory(token).optJSONObject("story") ?: throw IllegalStateException("服务器没有返回故事")
            val focus = item.optJSONArray("focus") ?: JSONArray()
            // Each focus object becomes one line, "word: meaning · context". Non-object entries
            // are skipped, and a missing title falls back to "今日词汇故事".
            story.value = VocabularyStory(
                title = item.optString("title", "今日词汇故事"),
                english = item.optString("english"),
                chinese = item.optString("chinese"),
                focusWords = (0 until focus.length()).mapNotNull { index ->
                    focus.optJSONObject(index)?.let { it.optString("word") + ": " + it.optString("meaning") + " · " + it.optString("context") }
                }
            )
            notice.value = "故事生成完成，先读英文再展开中文"
        } catch (error: Exception) {
            notice.value = error.message ?: "故事生成失败"
        } finally {
            busy.value = false
        }
    }
}

/** Sends "good" for a known word and "hard" otherwise, then folds the open row. */
internal fun markWord(
    token: String,
    scope: CoroutineScope,
    context: Context,
    words: MutableState<List<VocabularyWord>>,
    level: MutableState<String>,
    dailyCount: MutableState<Float>,
    learned: MutableState<Int>,
    total: MutableState<Int>,
    selected: MutableState<String?>,
    notice: MutableState<String?>,
    word: VocabularyWord,
    known: Boolean
) {
    // No busy flag is set here. selected is cleared only after the reply is consumed, so on
    // failure the row stays open and only the notice changes.
    scope.launch {
        try {
            // The grade string is chosen from known alone: true sends "good", false sends "hard".
            val payload = CloudApi.vocabularyProgress(token, word.word, known, if (known) "good" else "hard")
            consumeVocabulary(context, payload, words, level, dailyCount, learned, total)
            selected.value = null
            notice.value = if (known) "已完成，已自动加入复习闯关" else "已标记为再复习"
        } catch (error: Exception) {
            notice.value = error.message ?: "进度保存失败"
        }
    }
}

/**
 * This builds MarkVocabularyWordTrueAction from the same arguments and invokes it at once.
 */
internal fun markWordReviewed(word: VocabularyWord, token: String, scope: CoroutineScope, context: Context, words: MutableState<List<VocabularyWord>>, level: MutableState<String>, dailyCount: MutableState<Float>, learned: MutableState<Int>, total: MutableState<Int>, selected: MutableState<String?>, notice: MutableState<String?>) =
    MarkVocabularyWordTrueAction(word, token, scope, context, words, level, dailyCount, learned, total, selected, notice)()

/**
 * This builds MarkVocabularyWordFalseAction from the same arguments and invokes it at once.
 */
internal fun removeWordFromReview(word: VocabularyWord, token: String, scope: CoroutineScope, context: Context, words: MutableState<List<VocabularyWord>>, level: MutableState<String>, dailyCount: MutableState<Float>, learned: MutableState<Int>, total: MutableState<Int>, selected: MutableState<String?>, notice: MutableState<String?>) =
    MarkVocabularyWordFalseAction(word, token, scope, context, words, level, dailyCount, learned, total, selected, notice)()

/**
 * Every value is read through .value here, so a change to any of these states recomposes the
 * header. The click objects below receive the state holders themselves, not snapshots.
 */
@Composable
internal fun VocabularyHeaderContent(
    onOpenFlashcards: () -> Unit,
    dailyCount: MutableState<Float>,
    learned: MutableState<Int>,
    total: MutableState<Int>,
    savingSettings: MutableState<Boolean>,
    token: String,
    scope: CoroutineScope,
    level: MutableState<String>,
    context: Context,
    words: MutableState<List<VocabularyWord>>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    story: MutableState<VocabularyStory?>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count is truncated for display, so a dragged 17.6 would read 17.
        Text("今日进度 ${learned.value} / ${total.value} · 每日 ${dailyCount.value.toInt()} 个", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The range and steps match the hero slider, giving 10 positions 5 apart. The slider is
        // disabled while savingSettings is true.
        Slider(
            value = dailyCount.value,
            onValueChange = DailyCountChange(dailyCount),
            onValueChangeFinished = SaveSettingsClick(token, scope, dailyCount, level, savingSettings, context, words, learned, total, notice),
            valueRange = 5f..50f,
            steps = 8,
            enabled = !savingSettings.value
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection compares level.value with the literal codes, which must match those in
            // VocabularyLevels.
            FilterChip(level.value == "CET4", Cet4Click(level, token, scope, dailyCount, savingSettings, context, words, learned, total, notice), label = { Text("四级") })
            FilterChip(level.value == "CET6", Cet6Click(level, token, scope, dailyCount, savingSettings, context, words, learned, total, notice), label = { Text("六级") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onOpenFlashcards) { Text("卡片学习") }
            // Both buttons share busy with makeStory and reload, so neither can start while either
            // request runs.
            OutlinedButton(onClick = MakeStoryClick(token, scope, busy, story, notice), enabled = !busy.value, content = MakeStoryLabel(busy))
            OutlinedButton(onClick = ReloadAfterStoryClick(token, scope, busy, context, words, level, dailyCount, learned, total, notice), enabled = !busy.value) { Text("换一组") }
        }
    }
}

/**
 * This builds a VocabularyMessageItem for the message and invokes it with this item scope.
 */
@Composable
internal fun LazyItemScope.NoticeItem(message: String) = VocabularyMessageItem(message)(this)

@Composable
internal fun BusyIndicatorItem() = MotionStatus(Modifier.size(40.dp))

@Composable
internal fun WordListTitleItem() = Text("今日单词", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

@Composable
internal fun VocabularyWordItem(
    index: Int,
    word: VocabularyWord,
    selected: MutableState<String?>,
    token: String,
    scope: CoroutineScope,
    context: Context,
    words: MutableState<List<VocabularyWord>>,
    level: MutableState<String>,
    dailyCount: MutableState<Float>,
    learned: MutableState<Int>,
    total: MutableState<Int>,
    notice: MutableState<String?>
) {
    // selected holds one word string, so at most one spelling is open at a time. Two entries with
    // the same spelling would open together.
    val expanded = selected.value == word.word
    // WordSelectAction gets the expanded value computed in this composition.
    Column(Modifier.fillMaxWidth().clickable(onClick = WordSelectAction(expanded, word, selected)).padding(vertical = 6.dp)) {
        // Numbering starts at 1, so index 0 shows as "1.".
        Text("${index + 1}. ${word.word}  ${word.phonetic}", fontWeight = FontWeight.SemiBold)
        Text("${word.partOfSpeech} ${word.meaning}".trim(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The detail content gets every state holder because it can update the list and the
        // counts.
        if (expanded) WordDetailContent(word, token, scope, context, words, level, dailyCount, learned, total, selected, notice)
    }
}

/**
 * No onMake is passed, so this panel never shows its own make button.
 */
@Composable
internal fun StoryItem(quality: UiQuality, story: VocabularyStory) = StoryPanel(quality, story)
