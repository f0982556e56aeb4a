/*
 * The names AiChatScreen calls, each handing on to the code that holds its body: the send, resume
 * and stop clicks, the pickers, the formula editor, the note save and the watch loop.
 */
package com.velvatro.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the id of the job being followed. Passing null means no job is active.
 */
internal fun setJobId(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Forwards every argument to watch in the same order. Because this is a suspend function, the
 * screen must call it from a coroutine.
 */
internal suspend fun watchJob(client: ChatClient, lines: SnapshotStateList<ChatLine>, store: SecureStore, key: String, activeJob: MutableState<String?>, busy: MutableState<Boolean>, startedAt: MutableState<Long>, status: MutableState<String>, jobId: String) =
    watch(client, lines, store, key, activeJob, busy, startedAt, status, jobId)

/**
 * Returns a new SendClick built from these states. The send work runs only when the returned
 * function is invoked, for example by a button.
 */
internal fun sendMessage(lines: SnapshotStateList<ChatLine>, scope: CoroutineScope, busy: MutableState<Boolean>, historyLoading: MutableState<Boolean>, activeJob: MutableState<String?>, input: MutableState<TextFieldValue>, attachments: MutableState<List<ChatAttachment>>, startedAt: MutableState<Long>, status: MutableState<String>, client: ChatClient, store: SecureStore, key: String): () -> Unit =
    SendClick(lines, scope, busy, historyLoading, activeJob, input, attachments, startedAt, status, client, store, key)

/**
 * The resume click gets the same client, store and key as sendMessage, so it can follow the job
 * that activeJob names.
 */
internal fun resumeActiveJob(scope: CoroutineScope, busy: MutableState<Boolean>, activeJob: MutableState<String?>, client: ChatClient, lines: SnapshotStateList<ChatLine>, store: SecureStore, key: String, startedAt: MutableState<Long>, status: MutableState<String>): () -> Unit =
    ResumeTaskClick(scope, busy, activeJob, client, lines, store, key, startedAt, status)

/**
 * Returns a StopTaskClick. Nothing is stopped until the returned function is invoked.
 */
internal fun stopActiveJob(scope: CoroutineScope, client: ChatClient, store: SecureStore, key: String, activeJob: MutableState<String?>, busy: MutableState<Boolean>, status: MutableState<String>): () -> Unit =
    StopTaskClick(scope, client, store, key, activeJob, busy, status)

internal fun onPickFiles(launcher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>): () -> Unit = PickFilesClick(launcher)

internal fun onPickImages(launcher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>): () -> Unit = { launcher.launch("image/*") }

internal fun openFormulaEditor(formulaEditor: MutableState<Boolean>): () -> Unit = OpenFormulaEditor(formulaEditor)

/**
 * Invokes the content at once, so it must be called from inside a composition.
 */
@Composable
internal fun formulaEditorContent(input: MutableState<TextFieldValue>, formulaEditor: MutableState<Boolean>) = FormulaEditorContent(input, formulaEditor)()

/**
 * The returned action reads noticeTitle and saveText at the moment it is clicked, not when it is
 * created.
 */
internal fun saveNoteAction(vm: AppViewModel, noteTitle: MutableState<String>, saveText: MutableState<String?>, status: MutableState<String>): () -> Unit =
    SaveNoteAction(vm, noteTitle, saveText, status)

// The message list: one bubble per line (its save buttons open the save dialog with that text),
// then a loading row while history loads, or the job's status and elapsed seconds while busy.
internal fun LazyListScope.chatItems(lines: SnapshotStateList<ChatLine>, saveText: MutableState<String?>, noteTitle: MutableState<String>, busy: MutableState<Boolean>, historyLoading: MutableState<Boolean>, status: MutableState<String>, elapsed: MutableState<Long>) {
    // Keying items on line.id keeps each bubble's remember(line.id) state with its message when
    // lines are added or removed. A bubble's save button writes the selected text to saveText.
    items(lines, key = { it.id }) { line -> ChatBubble(line) { saveText.value = it } }
    // The history loading row takes precedence; the busy row with status and elapsed seconds
    // appears only when history is not loading.
    if (historyLoading.value) item { Text("正在载入云端对话…", style = MaterialTheme.typography.labelSmall) }
    else if (busy.value) item { Text("${status.value} · ${elapsed.value} 秒", style = MaterialTheme.typography.labelSmall) }
}
