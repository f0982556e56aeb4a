/*
 * Holds the token, scope and shared card states and, when invoked, calls mark with them and true,
 * giving a () -> Unit usable as a click handler.
 */
package com.velvatro.app.ui.vocabulary

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MarkWordTrueAction(
    private val token: String,
    private val scope: CoroutineScope,
    private val words: MutableState<List<FlashWord>>,
    private val index: MutableIntState,
    private val context: Context,
    private val revealed: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Differs from MarkWordFalseAction only in passing true as the final argument.
        mark(
            token,
            scope,
            words,
            index,
            context,
            revealed,
            notice,
            true
        )
    }
}
