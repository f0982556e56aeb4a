/*
 * Renders the vocabulary screen's header as one lazy-list item. The object is passed wherever a
 * composable LazyItemScope lambda is expected, and invoking it wraps VocabularyHeaderContent in a
 * full-width GlassSurface. It keeps no state of its own: every MutableState it receives goes
 * straight through to the content. The header therefore reads and writes the same state objects as
 * the rest of the screen.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.UiQuality
import kotlinx.coroutines.CoroutineScope

internal class VocabularyHeaderItem(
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
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The surface fills the row's width. The quality setting applies only to the surface,
        // while the content receives everything except quality.
        GlassSurface(quality = quality, modifier = Modifier.fillMaxWidth()) {
            VocabularyHeaderContent(
                onOpenFlashcards = onOpenFlashcards,
                dailyCount = dailyCount,
                learned = learned,
                total = total,
                savingSettings = savingSettings,
                token = token,
                scope = scope,
                level = level,
                context = context,
                words = words,
                notice = notice,
                busy = busy,
                story = story,
            )
        }
    }

}
