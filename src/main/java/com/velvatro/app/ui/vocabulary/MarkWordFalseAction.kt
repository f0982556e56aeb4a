/*
 * Wraps a call to mark as a no-argument function object, so it can be passed wherever a () -> Unit
 * is expected, such as a click handler.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MarkWordFalseAction(
    private val token: String,
    private val scope: CoroutineScope,
    private val words: MutableState<List<FlashWord>>,
    private val index: MutableIntState,
    private val context: Context,
    private val revealed: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured values unchanged, with false as the final argument; otherwise it
        // matches MarkWordTrueAction.
        mark(
            token,
            scope,
            words,
            index,
            context,
            revealed,
            notice,
            false
        )
    }
}
