/*
 * Shows the saved vocabulary words as a Compose screen that can be filtered by learned status and
 * by a text query, and can speak words aloud. readWordbook builds the entries from the
 * "vocabulary_widget" shared preferences and keeps only words listed in the "wordbook" string set.
 * The composable holds the entries, filter, query and selection as state and recomputes the
 * filtered list on each recomposition. It hands drawing to wordbookBody, which changes that state
 * through the lambdas it is given. The refresh action rereads preferences, and the text-to-speech
 * engine is shut down when the screen leaves composition.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvatro.app.ui.theme.currentUiQuality
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VocabularyWordbookScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember reads preferences only on first composition, so outside changes show up only after
    // the refresh button reassigns entries.
    var entries by remember { mutableStateOf(readWordbook(context)) }
    var filter by remember { mutableStateOf("全部") }
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<WordbookEntry?>(null) }
    val quality = currentUiQuality()
    
    // TTS Init
    val tts = remember(context) {
        // lateinit lets the init callback capture engine before the constructor returns; US
        // English is set only when initialisation reports SUCCESS.
        lateinit var engine: TextToSpeech
        engine = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                engine.language = Locale.US
            }
        }
        engine
    }
    // Keyed on tts, so the engine is stopped and shut down both when the screen is disposed and
    // when a new context creates a replacement engine.
    DisposableEffect(tts) {
        onDispose {
            tts.stop()
            tts.shutdown()
        }
    }

    // The first label keeps every entry, the second keeps known entries and the third keeps
    // unknown ones; any other filter value matches nothing.
    val filtered = entries.filter { entry ->
        val statusMatch = when (filter) {
            "全部" -> true
            "已掌握" -> entry.known
            "未学习" -> !entry.known
            else -> false
        }
        // Matching ignores case, so the query "APP" keeps the word "apple"; a blank query keeps
        // every entry.
        val queryMatch = query.isBlank() || 
                         entry.word.contains(query, true) || 
                         entry.meaning.contains(query, true)
        statusMatch && queryMatch
    }
    
    Scaffold(topBar = {
        SmallTopAppBar(
            title = { Text("生词本") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                // Reload the wordbook from preferences and clear the selection
                IconButton(onClick = { entries = readWordbook(context); selected = null }) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新")
                }
            }
        )
    }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both the filtered and the full lists are passed, and state changes come back only
            // through the trailing setter lambdas.
            wordbookBody(filtered, entries, filter, query, selected, quality, tts, context, onBack, { query = it }, { filter = it }, { selected = it }, { q -> query = q })
        }
    }
}

private fun readWordbook(context: Context): List<WordbookEntry> {
    val prefs = context.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE)
    val wordbook = prefs.getStringSet("wordbook", emptySet()).orEmpty()
    
    // Missing or malformed JSON becomes an empty array or object, so bad data yields an empty
    // wordbook rather than a crash.
    val base = try { JSONArray(prefs.getString("wordsJson", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
    val details = try { JSONObject(prefs.getString("wordbookDetails", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
    
    // Later entries (wordbook details) override base entries with the same word
    val combinedMap = mutableMapOf<String, JSONObject>()
    for (i in 0 until base.length()) {
        val o = base.optJSONObject(i) ?: continue
        // Entries are keyed by their "word" field, so a later duplicate replaces an earlier one
        // while keeping its position in the map.
        combinedMap[o.optString("word")] = o
    }
    // Detail objects are merged by their inner "word" field, not by the key they are stored under.
    details.keys().forEach { key ->
        val o = details.optJSONObject(key) ?: return@forEach
        combinedMap[o.optString("word")] = o
    }

    val result = mutableListOf<WordbookEntry>()
    for (o in combinedMap.values) {
        val word = o.optString("word").trim()
        if (word.isNotBlank() && word in wordbook) {
            // known is true only when a status object exists and holds known = true.
            val status = o.optJSONObject("status")
            result.add(
                WordbookEntry(
                    word = word,
                    phonetic = o.optString("phonetic"),
                    partOfSpeech = o.optString("partOfSpeech"),
                    meaning = o.optString("meaning"),
                    example = o.optString("example"),
                    exampleZh = o.optString("exampleZh"),
                    memory = o.optString("memory"),
                    known = status?.optBoolean("known") == true,
                )
            )
        }
    }
    // Order follows the map's insertion order: base words first, then words that appear only in
    // the details.
    return result
}
