/*
 * Click handler that forwards the token, scope, busy flag, story holder and notice to makeStory.
 * Unlike the reload handlers, it carries no context and no word-list or settings states.
 */
package com.velvatro.app.ui.vocabulary

import kotlinx.coroutines.CoroutineScope

internal class MakeStoryClick(
    private val token: String,
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val story: androidx.compose.runtime.MutableState<VocabularyStory?>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        makeStory(
            token = token,
            scope = scope,
            busy = busy,
            story = story,
            notice = notice,
        )
    }
}
