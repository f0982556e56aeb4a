/*
 * Renders the detail section of one vocabulary word: its breakdown, root, memory hint, word family
 * and bilingual example, each only when present. It ends with two buttons that pass the word, the
 * token, the coroutine scope, the context and the caller's state holders to markWordReviewed or
 * removeWordFromReview.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The composable never reads or writes the MutableState parameters itself; it only forwards them
 * to the button handlers.
 */
@Composable
internal fun WordDetailContent(word: VocabularyWord, token: String, scope: kotlinx.coroutines.CoroutineScope, context: Context, words: MutableState<List<VocabularyWord>>, level: MutableState<String>, dailyCount: MutableState<Float>, learned: MutableState<Int>, total: MutableState<Int>, selected: MutableState<String?>, notice: MutableState<String?>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Blank text fields are skipped, so no bare label appears without a value.
        if (word.parts.isNotBlank()) Text("拆分：${word.parts}")
        if (word.root.isNotBlank()) Text("词根：${word.root}")
        if (word.memory.isNotBlank()) Text("记忆：${word.memory}", color = MaterialTheme.colorScheme.primary)
        // The family is a collection, so emptiness is tested instead of blankness; for example,
        // ["act", "action"] renders as "词族：act · action".
        if (word.family.isNotEmpty()) Text("词族：${word.family.joinToString(" · ")}")
        if (word.example.isNotBlank()) Text(word.example, fontWeight = FontWeight.Medium)
        if (word.exampleZh.isNotBlank()) Text(word.exampleZh, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons pass identical arguments and differ only in which helper they call.
            TextButton(onClick = {
                markWordReviewed(word, token, scope, context, words, level, dailyCount, learned, total, selected, notice)
            }) { Text("移出复习") }
            TextButton(onClick = {
                removeWordFromReview(word, token, scope, context, words, level, dailyCount, learned, total, selected, notice)
            }) { Text("不再复习") }
        }
    }
}
