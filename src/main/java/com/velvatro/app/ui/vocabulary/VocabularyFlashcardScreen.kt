/*
 * Runs a daily vocabulary flashcard screen. It loads a word list from the cloud API with the
 * stored session token, shows one card at a time whose meaning, Chinese example and memory hint
 * appear on tap, and sends "remembered" or "unfamiliar" feedback. Each server response first goes
 * to syncWordbook, which saves the saved-word set to preferences, and is then parsed into the
 * words state. syncWidget copies that state into the widget's preferences and asks widget
 * instances to redraw. Pronunciation uses server audio cached on disk first and falls back to the
 * system TextToSpeech engine, which starts asynchronously and is watched by a six-second timeout.
 */
package com.velvatro.app.ui.vocabulary

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.ui.components.MotionStatus
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality
import com.velvatro.app.widget.VocabularyWidget
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Composable screen whose remembered states (words, index, revealed, notice, loading, audio flags)
 * are shared by the local helper functions below; onBack is only wired to the top bar's navigation
 * icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VocabularyFlashcardScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The token is read once for the lifetime of this composition; when it is null, reload and
    // mark return at once, so the screen only shows its empty-state text.
    val token = remember { CloudSession(ctx).getToken() }
    val uiQuality = currentUiQuality()
    val scope = rememberCoroutineScope()
    val words = remember { mutableStateOf<List<FlashWord>>(emptyList()) }
    val index = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val revealed = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val audioLoading = remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val ttsReady = remember { mutableStateOf(false) }
    val ttsFailed = remember { mutableStateOf(false) }
    // Keyed on ctx, so a new context builds a new engine, and the DisposableEffect below shuts
    // down the old one; lateinit is needed because the init listener refers to the engine it is
    // passed to.
    val tts = remember(ctx) {
        lateinit var holder: TextToSpeech
        holder = TextToSpeech(ctx) { status ->
            if (status != TextToSpeech.SUCCESS) {
                ttsFailed.value = true
                notice.value = "系统语音引擎初始化失败，请检查文字转语音设置"
                return@TextToSpeech
            }
            // Tries US, then UK, then generic English, taking the first whose availability level
            // is at least LANG_AVAILABLE; the country and variant levels count too, since they are
            // higher values.
            val voice = listOf(Locale.US, Locale.UK, Locale.ENGLISH).firstOrNull { locale ->
                holder.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE
            }
            if (voice == null) {
                ttsFailed.value = true
                notice.value = "系统没有可用的英语语音，请在系统文字转语音设置中安装英语语音包"
                return@TextToSpeech
            }
            holder.language = voice
            // Speech runs at 0.92 of normal speed with unchanged pitch.
            holder.setSpeechRate(0.92f)
            holder.setPitch(1f)
            ttsReady.value = true
            // Clears a failure flag the timeout may already have set, so a slow but successful
            // start still enables speech; any earlier notice text stays shown.
            ttsFailed.value = false
        }
        holder
    }
    // Init timeout: if the listener has neither set ttsReady nor reported a failure within 6000 ms,
    // the engine is marked failed and, unless another notice is showing, a notice suggests server
    // audio or installing a voice.
    LaunchedEffect(tts) {
        delay(6_000)
        if (!ttsReady.value && !ttsFailed.value) {
            ttsFailed.value = true
            notice.value = notice.value ?: "系统语音引擎初始化超时；可联网后使用服务器发音，或在系统设置中安装英语语音"
        }
    }
    // On leaving the screen, or when tts changes, speech is stopped, the engine is shut down and
    // any current MediaPlayer is released.
    DisposableEffect(tts) {
        onDispose {
            tts.stop()
            tts.shutdown()
            player.value?.release()
        }
    }

    // forceRefresh picks the refresh endpoint, which gives a new set, instead of today's set; both
    // responses are handled the same way.
    fun reload(forceRefresh: Boolean = false) {
        val currentToken = token ?: return
        // loading is set inside the coroutine and cleared in finally, so the spinner ends whether
        // the request succeeds or throws.
        scope.launch {
            loading.value = true
            try {
                val json = if (forceRefresh) {
                    CloudApi.vocabularyRefresh(currentToken)
                } else {
                    CloudApi.vocabularyToday(currentToken)
                }
                syncWordbook(ctx, json)
                val arr = json.optJSONArray("words") ?: JSONArray()
                val next = mutableListOf<FlashWord>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped; missing string fields become empty
                    // strings, and known is true only when status.known is literally true.
                    arr.optJSONObject(i)?.let { obj ->
                        val statusObj = obj.optJSONObject("status")
                        next.add(
                            FlashWord(
                                word = obj.optString("word"),
                                phonetic = obj.optString("phonetic"),
                                partOfSpeech = obj.optString("partOfSpeech"),
                                meaning = obj.optString("meaning"),
                                parts = obj.optString("parts"),
                                root = obj.optString("root"),
                                memory = obj.optString("memory"),
                                example = obj.optString("example"),
                                exampleZh = obj.optString("exampleZh"),
                                audioPath = obj.optString("audioPath"),
                                known = statusObj?.optBoolean("known") == true
                            )
                        )
                    }
                }
                // The new list replaces the old one, the widget is synced, and the view returns to
                // the first, hidden card; only a forced refresh leaves a confirmation notice,
                // while a normal load clears it.
                words.value = next
                syncWidget(ctx, words)
                index.intValue = 0
                revealed.value = false
                notice.value = if (forceRefresh) "已换到新的一组单词" else null
            } catch (e: Exception) {
                // Any failure keeps the previous list and shows the exception message, or a
                // generic load-failed text when there is none.
                notice.value = e.message ?: "词汇加载失败"
            } finally {
                loading.value = false
            }
        }
    }

    fun speak(text: String, audioPath: String) = speakWord(scope, tts, ctx, audioLoading, player, ttsReady, notice, ttsFailed, text, audioPath)

    fun mark(known: Boolean) = com.velvatro.app.ui.vocabulary.mark(token, scope, words, index, ctx, revealed, notice, known)

    // Runs the first, non-forced load once for each token value.
    LaunchedEffect(token) { reload(false) }

    Scaffold(
        topBar = {
            SmallTopAppBar(
                title = { Text("每日词汇") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                actions = {
                    IconButton(onClick = { reload(true) }) { Icon(Icons.Default.Refresh, contentDescription = null) }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            GlassSurface(uiQuality, Modifier.fillMaxWidth()) {
                // Shows a 1-based position; with no words it reads 1 of 0.
                Text("第 ${index.intValue + 1} / ${words.value.size} 个", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            notice.value?.let { text ->
                Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (loading.value) MotionStatus(modifier = Modifier.size(52.dp))
            val current = words.value.getOrNull(index.intValue)
            if (current != null) {
                // Tapping the card toggles revealed; each reload or mark hides it again.
                Card(
                    onClick = { revealed.value = !revealed.value },
                    modifier = Modifier.fillMaxWidth().weight(1f, fill = false).animateContentSize(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.78f))
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // The speaker button shows a small spinner while server audio is
                        // downloading or preparing.
                        IconButton(onClick = { speak(current.word, current.audioPath) }) {
                            if (audioLoading.value) MotionStatus(Modifier.size(24.dp), false) else Icon(Icons.Default.VolumeUp, contentDescription = null)
                        }
                        Text(text = current.word, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
                        if (current.phonetic.isNotBlank()) {
                            Text(current.phonetic, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.primary)
                        }
                        if (current.partOfSpeech.isNotBlank()) {
                            Text(current.partOfSpeech, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.tertiary)
                        }
                        Spacer(Modifier.height(16.dp))
                        // Before reveal, a prompt takes the meaning's place; after reveal, the
                        // meaning appears, followed by the Chinese example and the full memory
                        // hint.
                        Text(if (revealed.value) current.meaning else "点击卡片查看中文释义与例句", style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                        if (revealed.value) {
                            Spacer(Modifier.height(18.dp))
                            Text(current.exampleZh, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(12.dp))
                            Text(current.memory, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                        }
                    }
                }
                // The feedback buttons appear only while a current card exists.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Marks the current word as not yet known, reported as "hard".
                    OutlinedButton(onClick = { mark(false) }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Close, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("不熟")
                    }
                    Button(onClick = { mark(true) }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Check, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("记住")
                    }
                }
            } else if (!loading.value) {
                // The empty-state text appears only when there is no card and no load is in
                // progress, e.g. with no token or an empty response.
                Text("暂无今日词汇，请先登录并刷新。")
            }
        }
    }
}

// When the response has no "wordbook" array, it returns and leaves the stored set untouched;
// otherwise it replaces the whole set, with blank entries dropped and duplicates collapsed.
internal fun syncWordbook(ctx: Context, json: JSONObject) {
    val arr = json.optJSONArray("wordbook") ?: return
    val savedWords = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }.toSet()
    ctx.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE)
        .edit()
        .putStringSet("wordbook", savedWords)
        .apply()
}

internal fun syncWidget(ctx: Context, words: MutableState<List<FlashWord>>) {
    val prefs = ctx.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE)
    // Stored details that are missing or fail to parse are replaced by an empty object, so the
    // merge below starts fresh instead of throwing.
    val details = try {
        JSONObject(prefs.getString("wordbookDetails", "{}") ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }
    val encodedWords = JSONArray()
    // Each word is merged into the details map keyed by its text, so a later entry with the
    // same word overwrites an earlier one, and it is also appended in order to the widget's
    // word list.
    words.value.forEach { model ->
        val wordJson = JSONObject()
            .put("word", model.word)
            .put("phonetic", model.phonetic)
            .put("partOfSpeech", model.partOfSpeech)
            .put("meaning", model.meaning)
            .put("example", model.example)
            .put("exampleZh", model.exampleZh)
            .put("memory", model.memory.take(36))
            .put("status", JSONObject().put("known", model.known))
        details.put(model.word, wordJson)
        encodedWords.put(wordJson)
    }
    // The widget features the first word not yet known, else the first word; with an empty
    // list this is null, and the placeholder text plus empty fields are written.
    val nextWord = words.value.firstOrNull { !it.known } ?: words.value.firstOrNull()
    prefs.edit()
        .putString("wordsJson", encodedWords.toString())
        .putString("wordbookDetails", details.toString())
        .putString("nextWord", nextWord?.word ?: "今日完成")
        .putString("word", nextWord?.word ?: "今日完成")
        .putString("phonetic", nextWord?.phonetic ?: "")
        .putString("partOfSpeech", nextWord?.partOfSpeech ?: "")
        .putString("meaning", nextWord?.meaning ?: "")
        .putString("example", nextWord?.example ?: "")
        .putString("exampleZh", nextWord?.exampleZh ?: "")
        .putString("memory", nextWord?.memory?.take(36) ?: "")
        .putInt("learned", words.value.count { it.known })
        .putInt("total", words.value.size)
        .apply()
    // An update broadcast is sent only when at least one widget instance exists, listing all
    // their ids.
    val manager = AppWidgetManager.getInstance(ctx)
    val ids = manager.getAppWidgetIds(ComponentName(ctx, VocabularyWidget::class.java))
    if (ids.isNotEmpty()) {
        val intent = Intent(ctx, VocabularyWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        ctx.sendBroadcast(intent)
    }
}

// With an audio path, the server clip is played and TextToSpeech is used only if that fails;
// with a blank path, TextToSpeech is used directly.
internal fun speakWord(scope: CoroutineScope, tts: TextToSpeech, ctx: Context, audioLoading: MutableState<Boolean>, player: MutableState<MediaPlayer?>, ttsReady: MutableState<Boolean>, notice: MutableState<String?>, ttsFailed: MutableState<Boolean>, text: String, audioPath: String) {
    if (audioPath.isNotBlank()) {
        scope.launch {
            audioLoading.value = true
            try {
                // The cache file is named after the lowercased word, e.g. "Apple" becomes
                // vocabulary-audio/apple.mp3; a file under 256 bytes counts as missing and is
                // downloaded again.
                val cacheFile = File(ctx.cacheDir, "vocabulary-audio/${text.lowercase(Locale.US)}.mp3")
                if (!cacheFile.exists() || cacheFile.length() < 256L) {
                    CloudApi.downloadVocabularyAudio(audioPath, cacheFile)
                }
                // The previous player is released before a new one is stored, so tapping again
                // stops the earlier clip.
                player.value?.release()
                val nextPlayer = MediaPlayer()
                player.value = nextPlayer
                nextPlayer.setDataSource(cacheFile.absolutePath)
                // prepareAsync below ends here: playback starts and the button's spinner is
                // cleared.
                nextPlayer.setOnPreparedListener {
                    it.start()
                    audioLoading.value = false
                }
                nextPlayer.setOnCompletionListener {
                    it.release()
                    // The identity check keeps a finished older player from clearing the state
                    // of a newer one.
                    if (player.value === it) player.value = null
                }
                nextPlayer.setOnErrorListener { mediaPlayer, _, _ ->
                    mediaPlayer.release()
                    if (player.value === mediaPlayer) player.value = null
                    audioLoading.value = false
                    false
                }
                nextPlayer.prepareAsync()
            } catch (e: Exception) {
                // A failed download or player setup falls back to the system voice when it is
                // ready, otherwise shows a notice about network or speech settings.
                audioLoading.value = false
                if (ttsReady.value) {
                    @Suppress("DEPRECATION")
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "classnote-word-fallback")
                }
                else notice.value = "发音文件暂时不可用，请检查网络或系统文字转语音设置"
            }
        }
        // Ends this path so the TextToSpeech branch below only runs for words without an audio
        // path.
        return
    }
    if (!ttsReady.value) {
        // The notice tells a failed engine apart from one that is still starting.
        notice.value = if (ttsFailed.value) "系统语音不可用，请安装英语语音包或检查服务器发音" else "语音引擎仍在初始化，请稍后重试"
    } else {
        @Suppress("DEPRECATION")
        val result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "classnote-word")
        // QUEUE_FLUSH cuts off any speech in progress; an ERROR result shows a notice about
        // enabling text-to-speech.
        if (result == TextToSpeech.ERROR) notice.value = "发音失败，请在系统设置中启用文字转语音"
    }
}

internal fun mark(token: String?, scope: CoroutineScope, words: MutableState<List<FlashWord>>, index: MutableIntState, ctx: Context, revealed: MutableState<Boolean>, notice: MutableState<String?>, known: Boolean) {
    // Nothing is sent when there is no card at the current index or no token.
    val current = words.value.getOrNull(index.intValue) ?: return
    val currentToken = token ?: return
    scope.launch {
        try {
            // A known word is reported with quality "good" and an unknown one with "hard"; the
            // response carries the updated list, which is parsed like in reload.
            val json = CloudApi.vocabularyProgress(currentToken, current.word, known, if (known) "good" else "hard")
            syncWordbook(ctx, json)
            val arr = json.optJSONArray("words") ?: JSONArray()
            val next = mutableListOf<FlashWord>()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { obj ->
                    val statusObj = obj.optJSONObject("status")
                    next.add(
                        FlashWord(
                            word = obj.optString("word"),
                            phonetic = obj.optString("phonetic"),
                            partOfSpeech = obj.optString("partOfSpeech"),
                            meaning = obj.optString("meaning"),
                            parts = obj.optString("parts"),
                            root = obj.optString("root"),
                            memory = obj.optString("memory"),
                            example = obj.optString("example"),
                            exampleZh = obj.optString("exampleZh"),
                            audioPath = obj.optString("audioPath"),
                            known = statusObj?.optBoolean("known") == true
                        )
                    )
                }
            }
            words.value = next
            syncWidget(ctx, words)
            // Moves to the next card and wraps using the new list's length: with 5 words,
            // index 4 (lastIndex 4) returns to 0 and index 2 goes to 3; an empty list
            // (lastIndex -1) also sets 0.
            if (index.intValue >= words.value.lastIndex) index.intValue = 0 else index.intValue = index.intValue + 1
            revealed.value = false
        } catch (e: Exception) {
            // On failure, the index and card stay as they were, so the user can retry the same
            // word.
            notice.value = e.message ?: "进度保存失败"
        }
    }
}
