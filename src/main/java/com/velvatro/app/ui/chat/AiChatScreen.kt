/*
 * Renders an AI chat screen in Compose: it restores recent history from the chat client, resumes
 * following any job still running for the account, and lets the user send text with picked files
 * or images attached. All state lives in remembered holders, and the helper functions it calls
 * read and write them: the message lines, the busy flag, the status text, the active job id and
 * the job store entry under jobKey. History loading must finish before input is enabled. Sending
 * stays disabled while busy, while a job is active, or when there is neither text nor an
 * attachment.
 */
package com.velvatro.app.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The AI chat screen: its remembered state, the effects that load history, follow an active job and
// keep the list scrolled, the file and image pickers, and the screen layout with its dialogs.
@Composable
fun AiChatScreen(vm: AppViewModel, onBack: () -> Unit, client: ChatClient? = null) {
    val context = LocalContext.current
    // An injected client takes precedence; the default one is remembered, so it is built once
    // rather than on every recomposition.
    val chatClient = client ?: remember { CloudChatClient(context) }
    // Read on each recomposition; the history effect is keyed on it, so a changed token cancels
    // the running load and starts a new one.
    val token = chatClient.token
    val quality = currentUiQuality()
    val scope = rememberCoroutineScope()
    val lines = remember { mutableStateListOf<ChatLine>() }
    val input = remember { mutableStateOf(TextFieldValue("")) }
    // Starts true so the input field and the formula button stay disabled until the first history
    // effect has finished.
    val historyLoading = remember { mutableStateOf(true) }
    val formulaEditor = remember { mutableStateOf(false) }
    // A non-null id means a job is being followed; it shows the detach and stop buttons and
    // disables the send button.
    val activeJob = remember { mutableStateOf<String?>(null) }
    val elapsed = remember { mutableStateOf(0L) }
    // Epoch milliseconds at which the followed job began; 0 means unknown, and the ticker then
    // shows 0 seconds.
    val startedAt = remember { mutableStateOf(0L) }
    val jobSession = remember { CloudSession(context) }
    val jobStore = remember { SecureStore(context, "chat_tasks_secure") }
    // Rebuilt from the client's account id whenever it changes, so each account keeps its own
    // remembered job id in the store.
    val jobKey = remember(chatClient.accountId) { "active:${chatClient.accountId}" }
    // Keyboard height in pixels; it is read here so the scroll effect below reruns when the
    // keyboard opens or closes.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    val attachments = remember { mutableStateOf<List<ChatAttachment>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val saveText = remember { mutableStateOf<String?>(null) }
    val noteTitle = remember { mutableStateOf("AI 对话摘录") }
    val listState = rememberLazyListState()
    LaunchedEffect(token) {
        // With no token, neither history nor the active-job lookup is attempted, and both loading
        // and the status line are settled at once.
        if (token.isBlank()) {
            status.value = "请先登录账号"
            historyLoading.value = false
            return@LaunchedEffect
        }
        try {
            val historyItems = chatClient.history()
            val restored = buildList {
                // Entries that are not JSON objects are skipped via continue, and entries whose
                // extracted content is blank are dropped.
                for (index in 0 until historyItems.length()) {
                    val item = historyItems.optJSONObject(index) ?: continue
                    val content = chatContentText(item.opt("content"))
                    // A missing id is replaced by a random UUID so every line has an id; the role
                    // defaults to assistant when absent.
                    if (content.isNotBlank()) add(ChatLine(
                        item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        item.optString("role", "assistant"),
                        content,
                        reasoning = item.optString("reasoning")
                    ))
                }
            }
            // Only the newest 60 restored lines are kept; for example, 75 usable history entries
            // keep entries 15 through 74. They replace the lines of an earlier token.
            lines.clear()
            lines.addAll(restored.takeLast(60))
            historyLoading.value = false
            status.value = if (lines.isEmpty()) "对话通过加密通道发送；附件由服务器临时解析" else "已载入云端最近对话"
            // A job remembered locally wins over asking the server for the active one.
            val activeId = jobStore.get(jobKey) ?: chatClient.call("/api/ai/chat/jobs/active").optJSONObject("job")?.optString("id")
            if (!activeId.isNullOrBlank()) {
                // Writing the id back means a job found only on the server is also remembered
                // locally for the next visit.
                jobStore.put(jobKey, activeId)
                // Runs inside this effect's coroutine, so following the job stops if the token
                // changes or the screen leaves composition.
                watchJob(chatClient, lines, jobStore, jobKey, activeJob, busy, startedAt, status, activeId)
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            status.value = e.message ?: "聊天记录载入失败"
        } finally {
            // Runs on success, failure and cancellation alike, so the input is never left disabled
            // and the busy flag is cleared.
            historyLoading.value = false
            busy.value = false
        }
    }
    val isBusy = busy.value
    val currentStartedAt = startedAt.value
    // Keyed on both values so the ticker restarts when a new job begins; inside the loop it reads
    // the state objects directly, so each tick sees current values.
    LaunchedEffect(isBusy, currentStartedAt) {
    while (busy.value) {
        // Whole seconds since start, clamped at zero; for example, a job that started 12,500 ms
        // ago shows 12.
        elapsed.value = if (startedAt.value > 0L) ((System.currentTimeMillis() - startedAt.value) / 1000).coerceAtLeast(0L) else 0L
        delay(1000L)
    }
}
    // Grows while an answer is streamed into the last line, so the effect below runs on each
    // growth step and not only when a line is added.
    val lastMessage = lines.lastOrNull()?.text?.length
    // Follow a growing answer only while the list is already at its end.
    LaunchedEffect(lastMessage) {
    val layout = listState.layoutInfo
    val last = layout.visibleItemsInfo.lastOrNull()
    // Follows only when the last line is visible and its bottom is within 120 px of the viewport
    // end; the huge offset scrolls as far into that item as the list allows, showing its end.
    if (last != null && last.index >= lines.lastIndex && last.offset + last.size <= layout.viewportEndOffset + 120) listState.scrollToItem(lines.lastIndex, Int.MAX_VALUE)
}
    // A new line or a change in keyboard height animates the list to the last line; an empty list
    // is skipped, since lastIndex would be -1.
    LaunchedEffect(lines.size, imeBottom) { if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex) }
    // A cancelled picker returns an empty list, so no import coroutine is launched.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            importPickedFiles(busy, uris, attachments, context, status)
        }
    }
    // This contract takes a MIME type filter when it is launched, which is done by the
    // onPickImages handler.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            importPickedImages(busy, uris, attachments, context, status)
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("返回") }
                Column(Modifier.weight(1f)) {
                    Text(
                        "MiMo 对话",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "图片、PDF、DOCX、TXT · 服务器安全调用",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The weight gives the message area all the height left between the header and the
            // composer.
            GlassSurface(
                quality = quality,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Once busy, the list is shown even with no lines, because chatItems receives
                // busy, historyLoading and elapsed.
                if (lines.isEmpty() && !busy.value) {
                    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("今天想弄懂什么？", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.height(8.dp))
                        Text("可以发问题、图片或学习资料。长按选中回答中的文字，再保存到本地笔记。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        contentPadding = PaddingValues(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        chatItems(lines, saveText, noteTitle, busy, historyLoading, status, elapsed)
                    }
                }
            }
            if (attachments.value.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Removal by index assigns a new filtered list, so the state change triggers
                    // recomposition; tapping the second of three chips keeps the first and third.
                    attachments.value.forEachIndexed { index, item ->
                        AssistChip(onClick = { attachments.value = attachments.value.filterIndexed { i, _ -> i != index } }, label = { Text("${item.name} ×") })
                    }
                }
            }
            GlassSurface(quality = quality, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while history loads, so typed text cannot race the restored lines.
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !historyLoading.value,
                        placeholder = { Text("发送消息") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            sendMessage(
                                lines,
                                scope,
                                busy,
                                historyLoading,
                                activeJob,
                                input,
                                attachments,
                                startedAt,
                                status,
                                chatClient,
                                jobStore,
                                jobKey
                            ).invoke()
                        }),
                        maxLines = 5
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onPickImages(pickImages), enabled = !busy.value) { Text("图") }
                        IconButton(onClick = onPickFiles(pickFiles), enabled = !busy.value) { Text("文") }
                        IconButton(onClick = openFormulaEditor(formulaEditor), enabled = !historyLoading.value && !busy.value) { Text("∑") }
                        Text(status.value, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                        // Detach is offered only when not busy, while stop is always shown for an
                        // active job.
                        if (activeJob.value != null) {
                            if (!busy.value) TextButton(onClick = resumeActiveJob(scope, busy, activeJob, chatClient, lines, jobStore, jobKey, startedAt, status)) { Text("脱离") }
                            IconButton(onClick = stopActiveJob(scope, chatClient, jobStore, jobKey, activeJob, busy, status)) { Text("停") }
                        }
                        // All four conditions must hold; for example, a blank message with one
                        // attachment is sendable, but nothing is sendable while a job id is set.
                        FilledIconButton(
                            onClick = sendMessage(
                                lines,
                                scope,
                                busy,
                                historyLoading,
                                activeJob,
                                input,
                                attachments,
                                startedAt,
                                status,
                                chatClient,
                                jobStore,
                                jobKey
                            ),
                            enabled = !busy.value
                                && !historyLoading.value
                                && activeJob.value == null
                                && (input.value.text.isNotBlank() || attachments.value.isNotEmpty())
                        ) { Text("发") }
                    }
                }
            }
    }
    // Full-screen dialog: turning off the platform default width lets the surface fill the window,
    // and imePadding keeps the editor above the keyboard; it edits the same input state as the
    // text field.
    if (formulaEditor.value) {
        Dialog(
            onDismissRequest = { formulaEditor.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(Modifier.fillMaxSize().imePadding()) {
                formulaEditorContent(
                    input,
                    formulaEditor
                )
            }
        }
    }
    // saveText is passed to chatItems, and any non-null value opens this dialog; both dismissal
    // paths reset it to null.
    if (saveText.value != null) {
        AlertDialog(
            onDismissRequest = { saveText.value = null },
            title = { Text("保存解析") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        noteTitle.value,
                        { noteTitle.value = it },
                        label = { Text("题目/笔记名称") },
                        singleLine = true
                    )
                    // Only a preview of up to eight lines is shown; the full text stays in
                    // saveText for the save action.
                    Text(saveText.value.orEmpty(), style = MaterialTheme.typography.bodyMedium, maxLines = 8)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = saveNoteAction(vm, noteTitle, saveText, status)
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { saveText.value = null }) { Text("取消") } }
        )
    }
}
