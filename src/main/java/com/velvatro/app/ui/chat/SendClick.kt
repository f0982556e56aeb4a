/*
 * Click handler that forwards the chat screen's shared state holders to send unchanged. Because
 * the holders are references, send reads their values as they are at click time, not as they were
 * when this object was built.
 */
package com.velvatro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.velvatro.app.data.cloud.SecureStore
import kotlinx.coroutines.CoroutineScope

internal class SendClick(
    private val lines: SnapshotStateList<ChatLine>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val historyLoading: MutableState<Boolean>,
    private val activeJob: MutableState<String?>,
    private val input: MutableState<TextFieldValue>,
    private val attachments: MutableState<List<ChatAttachment>>,
    private val startedAt: MutableState<Long>,
    private val status: MutableState<String>,
    private val chat: ChatClient,
    private val taskStore: SecureStore,
    private val taskKey: String,
) : () -> Unit {
    override fun invoke() {
        // The argument order must match send's parameters; several share a type, such as busy and
        // historyLoading, so a swap would still compile.
        send(lines, scope, busy, historyLoading, activeJob, input, attachments, startedAt, status, chat, taskStore, taskKey)
    }
}
