/*
 * Renders one flashcard's face inside a column. The front shows the word, its phonetic and a speak
 * button, and the back shows the full entry. Which face appears follows revealed, and
 * AnimatedContent animates the swap whenever that state flips. Both speak buttons pass the same
 * shared states (loading, player, readiness, failure and notice) plus the word and its audio path
 * to speakWord. Because the caller owns that playback state, it outlives a switch between faces.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.FlashcardCardContent(
    revealed: MutableState<Boolean>,
    current: FlashWord,
    scope: CoroutineScope,
    tts: TextToSpeech,
    context: Context,
    audioLoading: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
    ttsReady: MutableState<Boolean>,
    notice: MutableState<String?>,
    ttsFailed: MutableState<Boolean>,
) {
    // The lambda draws from show, the target value it is handed, rather than reading
    // revealed.value. This lets each face keep rendering its own side while the transition runs.
    AnimatedContent(targetState = revealed.value, label = "flashcard") { show ->
        Column(Modifier.fillMaxWidth().padding(26.dp), Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally) {
            if (!show) {
                Text(current.word, style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Text(current.phonetic, style = MaterialTheme.typography.titleMedium)
                // The caller's MutableState objects are passed by reference, so whatever speakWord
                // writes to them causes this composable to recompose.
                IconButton(onClick = { speakWord(scope, tts, context, audioLoading, player, ttsReady, notice, ttsFailed, current.word, current.audioPath) }) {
                    Icon(Icons.Outlined.VolumeUp, null)
                }
                // This hint appears only while audioLoading is true, and reading the state here
                // ties the hint's visibility to that flag.
                if (audioLoading.value) Text("正在准备发音…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("点击卡片查看答案", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text(current.word, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text(current.partOfSpeech, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Text(current.meaning, style = MaterialTheme.typography.titleLarge)
                // Optional fields are skipped when blank. An entry with only word, part of speech
                // and meaning therefore yields three text lines plus the speak button on the back.
                if (current.parts.isNotBlank()) Text("拆分：${current.parts}")
                if (current.root.isNotBlank()) Text("词根：${current.root}")
                if (current.memory.isNotBlank()) Text("记忆法：${current.memory}", color = MaterialTheme.colorScheme.primary)
                if (current.example.isNotBlank()) Text(current.example, fontWeight = FontWeight.Medium)
                if (current.exampleZh.isNotBlank()) Text(current.exampleZh, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // This button repeats the front's call exactly, so sound can be replayed after
                // revealing without any separate state.
                IconButton(onClick = { speakWord(scope, tts, context, audioLoading, player, ttsReady, notice, ttsFailed, current.word, current.audioPath) }) { Icon(Icons.Outlined.VolumeUp, null) }
            }
        }
    }
}
