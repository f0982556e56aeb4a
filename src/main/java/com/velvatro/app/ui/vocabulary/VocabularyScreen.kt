/*
 * Shows the daily vocabulary list and keeps it in sync with the cloud service and the home-screen
 * vocabulary widget. Every server reply (today's words, a fresh batch, progress marks, plan
 * settings) passes through `consume`. `consume` replaces the screen state and writes the widget's
 * shared preferences, then asks any placed widgets to redraw. Actions run in the composition's
 * coroutine scope and report their outcome through a single `notice` line. When no session token
 * exists, every action returns at once and the top-bar buttons stay disabled.
 */
package com.velvatro.app.ui.vocabulary

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.ui.theme.currentUiQuality
import com.velvatro.app.widget.VocabularyWidget
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds one word from a server item, taking an empty string for any missing text field. Family
 * entries that are blank are dropped. `known` is true only when a `status` object exists and its
 * `known` flag is true.
 */
internal fun parseWord(item: JSONObject): VocabularyWord {
    // A missing `family` array becomes an empty one, so the word gets an empty family list instead
    // of failing.
    val familyJson = item.optJSONArray("family") ?: JSONArray()
    return VocabularyWord(
        word = item.optString("word"),
        phonetic = item.optString("phonetic"),
        partOfSpeech = item.optString("partOfSpeech"),
        meaning = item.optString("meaning"),
        parts = item.optString("parts"),
        root = item.optString("root"),
        memory = item.optString("memory"),
        family = (0 until familyJson.length()).map { index -> familyJson.optString(index) }.filter { it.isNotBlank() },
        example = item.optString("example"),
        exampleZh = item.optString("exampleZh"),
        known = item.optJSONObject("status")?.optBoolean("known") == true
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VocabularyScreen(onBack: () -> Unit, onOpenFlashcards: () -> Unit) {
    val context = LocalContext.current
    // The token is read once and kept for the life of this composition. A null token makes every
    // network function below return at once.
    val token = remember { CloudSession(context).token }
    val ui = currentUiQuality()
    val scope = rememberCoroutineScope()
    var words by remember { mutableStateOf<List<VocabularyWord>>(emptyList()) }
    var level by remember { mutableStateOf("CET4") }
    // Kept as a float but always truncated with `toInt()` where it is used or sent. For example,
    // 15.0 is shown and saved as 15.
    var dailyCount by remember { mutableStateOf(15f) }
    var learned by remember { mutableStateOf(0) }
    var total by remember { mutableStateOf(0) }
    // Holds the `word` text of the single expanded card, or null when every card is collapsed.
    var expanded by remember { mutableStateOf<String?>(null) }
    var story by remember { mutableStateOf<VocabularyStory?>(null) }
    var loading by remember { mutableStateOf(false) }
    var settingsSaving by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Applies a server payload as the new source of truth and mirrors it into the widget's
    // preferences. All four network actions and the manual refresh rely on it.
    fun consume(payload: JSONObject) {
        val wordsJson = payload.optJSONArray("words") ?: JSONArray()
        // Non-object array entries are skipped, so a malformed element shortens the list instead
        // of aborting it.
        words = (0 until wordsJson.length()).mapNotNull { index ->
            wordsJson.optJSONObject(index)?.let { item -> parseWord(item) }
        }
        // Fields absent from the payload keep or derive values. A reply without `dailyCount` keeps
        // 15 when it was 15. A reply without `learned`, for 15 words with 3 known, gives learned =
        // 3 and total = 15.
        level = payload.optString("level", level)
        dailyCount = payload.optInt("dailyCount", dailyCount.toInt()).toFloat()
        learned = payload.optInt("learned", words.count { it.known })
        total = payload.optInt("total", words.size)

        val prefs = context.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE)
        // A stored details string that is not valid JSON is discarded and replaced by an empty
        // object. One bad write therefore cannot block later saves.
        val detailJson = try {
            JSONObject(prefs.getString("wordbookDetails", "{}") ?: "{}")
        } catch (error: Exception) {
            JSONObject()
        }
        val wordsJsonArray = JSONArray()
        words.forEach { word ->
            val item = JSONObject().apply {
                put("word", word.word)
                put("phonetic", word.phonetic)
                put("partOfSpeech", word.partOfSpeech)
                put("meaning", word.meaning)
                put("example", word.example)
                put("exampleZh", word.exampleZh)
                // Only the first 36 characters of the memory hint are stored. A 50-character hint
                // is cut to 36 here and in the `memory` key below.
                put("memory", word.memory.take(36))
                put("status", JSONObject().put("known", word.known))
            }
            // Details accumulate across payloads, keyed by word. Entries for words no longer in
            // the list stay, and a repeated word overwrites its earlier entry.
            detailJson.put(word.word, item)
            wordsJsonArray.put(item)
        }
        // The server's wordbook array, minus blank entries, replaces the stored set. When the
        // payload has no wordbook, the stored set is written back unchanged.
        val widgetWordbook = payload.optJSONArray("wordbook")
            ?.let { array -> (0 until array.length()).map { index -> array.optString(index) }.filter { it.isNotBlank() }.toSet() }
            ?: prefs.getStringSet("wordbook", emptySet()).orEmpty()
        prefs.edit()
            .putStringSet("wordbook", widgetWordbook)
            .putString("wordbookDetails", detailJson.toString())
            .apply()
        // The widget shows the first word not yet known, or the first word when all are known.
        // With no words it shows the fixed completion text and empty fields.
        val next = words.firstOrNull { it.known.not() } ?: words.firstOrNull()
        // `wordsJson` holds only the current batch, unlike the accumulated details above.
        // `learned` and `total` are the values just set from this payload.
        prefs.edit()
            .putString("wordsJson", wordsJsonArray.toString())
            .putString("nextWord", next?.word ?: "今日完成")
            .putString("word", next?.word ?: "今日完成")
            .putString("phonetic", next?.phonetic ?: "")
            .putString("partOfSpeech", next?.partOfSpeech ?: "")
            .putString("meaning", next?.meaning ?: "")
            .putString("example", next?.example ?: "")
            .putString("exampleZh", next?.exampleZh ?: "")
            .putString("memory", next?.memory?.take(36) ?: "")
            .putInt("learned", learned)
            .putInt("total", total)
            .apply()
        val manager = AppWidgetManager.getInstance(context)
        val widgetIds = manager.getAppWidgetIds(ComponentName(context, VocabularyWidget::class.java))
        // The update broadcast is sent only when at least one widget instance is placed. It
        // carries those ids so the widget provider redraws each one.
        if (widgetIds.isNotEmpty()) {
            context.sendBroadcast(Intent(context, VocabularyWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            })
        }
    }

    // `forceRefresh` selects the refresh endpoint, which replaces today's batch, instead of the
    // plain fetch. A plain load clears any old notice, while a forced one confirms the new batch.
    // `loading` is reset in `finally` so failures also re-enable the buttons.
    fun reload(forceRefresh: Boolean = false) {
        if (token == null) return
        scope.launch {
            loading = true
            try {
                val payload = if (forceRefresh) {
                    CloudApi.vocabularyRefresh(token)
                } else {
                    CloudApi.vocabularyToday(token)
                }
                consume(payload)
                notice = if (forceRefresh) "已换到新的一组单词" else null
            } catch (error: Exception) {
                notice = error.message ?: "词汇加载失败"
            } finally {
                loading = false
            }
        }
    }

    // Sends a "good" rating for a known word and "hard" otherwise. On success it collapses the
    // open card. It does not touch `loading`, so marking never hides the list or disables the
    // top-bar buttons.
    fun mark(word: VocabularyWord, known: Boolean) {
        if (token == null) return
        scope.launch {
            try {
                val payload = CloudApi.vocabularyProgress(
                    token,
                    word.word,
                    known,
                    if (known) "good" else "hard"
                )
                consume(payload)
                expanded = null
                notice = if (known) "已完成，已自动加入复习闯关" else "已标记为再复习"
            } catch (error: Exception) {
                notice = error.message ?: "进度保存失败"
            }
        }
    }

    // Defaults to the current count and level, so a caller changes only the value it passes. The
    // server's reply then overwrites both through `consume`.
    fun saveSettings(nextCount: Int = dailyCount.toInt(), nextLevel: String = level) {
        if (token == null) return
        scope.launch {
            settingsSaving = true
            try {
                consume(CloudApi.vocabularySettings(token, nextCount, nextLevel))
                notice = "学习计划已更新"
            } catch (error: Exception) {
                notice = error.message ?: "学习计划保存失败"
            } finally {
                settingsSaving = false
            }
        }
    }

    // A reply without a `story` object throws, and the catch shows that message as the notice. Any
    // previously shown story stays in place.
    fun makeStory() {
        if (token == null) return
        scope.launch {
            loading = true
            try {
                val payload = CloudApi.vocabularyStory(token)
                // Focus entries that are not objects are skipped by `mapNotNull`.
                val item = payload.optJSONObject("story")
                    ?: throw IllegalStateException("服务器没有返回故事")
                val focusJson = item.optJSONArray("focus") ?: JSONArray()
                // Each focus entry is shown as "word: meaning · context"
                val focus = (0 until focusJson.length()).mapNotNull { index ->
                    focusJson.optJSONObject(index)?.let { entry ->
                        entry.optString("word") + ": " + entry.optString("meaning") + " · " + entry.optString("context")
                    }
                }
                story = VocabularyStory(
                    title = item.optString("title", "今日词汇故事"),
                    english = item.optString("english"),
                    chinese = item.optString("chinese"),
                    focusWords = focus
                )
                notice = "故事生成完成，先读英文再展开中文"
            } catch (error: Exception) {
                notice = error.message ?: "故事生成失败"
            } finally {
                loading = false
            }
        }
    }

    // Keyed on the token, so the plain load runs when the screen first appears and again only if
    // the token value changes.
    LaunchedEffect(token) { reload() }

    Scaffold(
        topBar = {
            SmallTopAppBar(
                title = { Text("每日词汇") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
                actions = {
                    TextButton(
                        onClick = { reload(forceRefresh = true) },
                        enabled = loading.not() && token != null
                    ) { Text("换一组") }
                    TextButton(
                        onClick = {
                            if (token == null) return@TextButton
                            scope.launch {
                                // Repeats the plain daily fetch with its own notice and error
                                // text. Unlike `reload(false)`, it leaves a confirmation message
                                // after success.
                                loading = true
                                try {
                                    val refreshed = CloudApi.vocabularyToday(token)
                                    consume(refreshed)
                                    notice = "已从你的小票单词表匹配"
                                } catch (error: Exception) {
                                    notice = error.message ?: "刷新失败"
                                } finally {
                                    loading = false
                                }
                            }
                        },
                        enabled = loading.not() && token != null
                    ) { Text("刷新") }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                VocabularyHero(
                    ui = ui,
                    words = words,
                    learned = learned,
                    total = total,
                    dailyCount = dailyCount.toInt(),
                    savingSettings = settingsSaving,
                    onCountChange = { value -> dailyCount = value.toFloat() },
                    onApplyCount = { count ->
                        dailyCount = count.toFloat()
                        saveSettings(nextCount = count)
                    },
                    onOpenFlashcards = onOpenFlashcards,
                    onQuickRefresh = { reload(forceRefresh = true) }
                )
            }
            item {
                LevelSelector(
                    current = level,
                    onSelect = { selected ->
                        level = selected
                        saveSettings(nextLevel = selected)
                    }
                )
            }
            item {
                StoryPanel(ui = ui, story = story, onMake = ::makeStory)
            }
            // The notice row exists only while a message is set.
            notice?.let {
                item {
                    Text(it, color = ui.gold, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 6.dp))
                }
            }
            // The loading text appears only for an empty list, so a reload over existing words
            // keeps them visible.
            if (loading && words.isEmpty()) item { Text("正在加载今日单词", color = ui.muted) }
            // Words are the item keys, so each word must be unique within the batch. Toggling the
            // open card closes it, and toggling another card moves the expansion there.
            items(words, key = { it.word }) { word ->
                VocabularyWordCard(
                    ui = ui,
                    word = word,
                    expanded = expanded == word.word,
                    onToggle = { expanded = if (expanded == word.word) null else word.word },
                    onKeep = { mark(word, false) },
                    onDone = { mark(word, true) }
                )
            }
            // The empty state shows only after loading ends with no words, so it never flashes
            // during the first fetch.
            if (words.isEmpty() && loading.not()) {
                item { EmptyVocabularyState(ui = ui, onRefresh = { reload(forceRefresh = true) }) }
            }
        }
    }
}
