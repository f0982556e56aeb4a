/*
 * Runs a group chat with three rooms: a public wall, the class, and one-to-one private chats. It
 * talks to the server through a connection object whose call method returns JSON.
 * ClassCircleScreen owns all the state, and each change of token, room, peer or lifecycle clears
 * the view and starts a reload that repeats every five seconds while the screen is started. A
 * network result is applied only if connection.isCurrent() still holds and the room and peer
 * captured before the request still match. Picked files are normalized, Base64-encoded and posted
 * inline with the message, and received attachments are decoded to a cache file and opened through
 * a chooser.
 */
package com.velvatro.app.ui.community

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Uses the given client when one is supplied, and otherwise builds an account client from a
 * CloudSession. The connection is remembered per client instance, so a new client object replaces
 * it, while the session is created once for the life of the composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClassCircleScreen(client: CircleChatClient? = null, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { CloudSession(context) }
    val connection = remember(client) { client ?: AccountCircleChatClient(session) }
    // token and username are read again from the connection on every recomposition. A null token
    // disables sending, recalling and opening attachments, and makes reload do nothing.
    val token = connection.token
    val username = connection.username
    // accountId starts as the connection's value and may be replaced by the userId the people
    // endpoint returns. ChatBubble needs it to decide which messages are the user's own.
    var accountId by remember { mutableStateOf(connection.accountId) }
    var people by remember { mutableStateOf(JSONArray()) }
    var peerId by remember { mutableStateOf("") }
    var peopleMenu by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // room is one of "wall", "class" or "private". It is placed directly into request paths and
    // also picks the tab and the title.
    var room by remember { mutableStateOf("wall") }
    var messages by remember { mutableStateOf(JSONArray()) }
    var draft by remember { mutableStateOf("") }
    val attachmentsState = remember { mutableStateOf(emptyList<CircleAttachment>()) }
    var attachments by attachmentsState
    var loading by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val listState = rememberLazyListState()
    // A null uri means the picker was dismissed, so nothing is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { loadPickedAttachment(context, uri, attachmentsState, noticeState) }
    }

    // Results that arrive after the room or peer has changed are dropped.
    suspend fun reload(silent: Boolean = false) {
        if (token == null) return
        // The room and peer are read before the suspending call so they can be compared with the
        // current values afterwards.
        val currentRoom = room
        val currentPeer = peerId
        // A private room with no chosen peer has nothing to fetch, so the list is cleared and no
        // request is sent.
        if (currentRoom == "private" && currentPeer.isBlank()) {
            messages = JSONArray()
            return
        }
        if (!silent) loading = true
        try {
            if (!connection.isCurrent()) return
            // Wall and class messages come from a room path. Private messages come from a query on
            // the peer id, for example "/api/class-circle/messages?with=42".
            val path = if (currentRoom != "private") {
                "/api/class-circle/rooms/$currentRoom/messages"
            } else {
                "/api/class-circle/messages?with=$currentPeer"
            }
            val data = connection.call(path)
            // If the user switched rooms or peers during the call, the response belongs to the old
            // view and is dropped.
            if (!connection.isCurrent() || room != currentRoom || peerId != currentPeer) return
            messages = data.optJSONArray("messages") ?: JSONArray()
            notice = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!silent) notice = error.message ?: "聊天加载失败"
        } finally {
            // loading is reset on every exit path, including the early returns inside the try
            // block.
            loading = false
        }
    }

    // Loads the list of people once per token. It feeds the private-chat peer menu and refreshes
    // accountId, keeping the current id when the response has no userId.
    LaunchedEffect(token) {
        try {
            val data = connection.call("/api/class-circle/people")
            if (connection.isCurrent()) {
                people = data.optJSONArray("people") ?: JSONArray()
                accountId = data.optString("userId", accountId)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (caught: Exception) { notice = caught.message }
    }

    // Every change of token, room, peer or lifecycle owner cancels the previous loop and clears
    // the messages, pending attachments and draft. This keeps one conversation's content from
    // showing in another.
    LaunchedEffect(token, room, peerId, lifecycleOwner) {
        messages = JSONArray(); attachments = emptyList(); draft = ""
        // repeatOnLifecycle runs the block only while the lifecycle is at least STARTED. It
        // cancels the block when the screen stops and starts it again, with an immediate full
        // reload, when the screen returns.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            reload()
            while (isActive) {
                // Polls every 5 seconds after the first reload. Silent reloads keep background
                // failures from replacing the notice.
                delay(5_000)
                reload(silent = true)
            }
        }
    }

    // Scrolls to the newest message when the message count changes. A reply that replaces the list
    // with the same number of items, such as a recall, does not scroll.
    LaunchedEffect(messages.length()) {
        if (messages.length() > 0) {
            listState.animateScrollToItem(messages.length() - 1)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(when (room) { "class" -> "班级"; "private" -> "私聊"; else -> "广场" }) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {}
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding()) {
            // Maps "wall" to tab 0 and "class" to tab 1. Any other value, including "private",
            // selects tab 2.
            ScrollableTabRow(selectedTabIndex = when (room) { "wall" -> 0; "class" -> 1; else -> 2 }) {
                listOf("wall" to "广场", "class" to "班级", "private" to "私聊").forEach { (key, label) ->
                    Tab(selected = room == key, onClick = { room = key }, text = { Text(label) })
                }
            }
            if (room == "private") {
                Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    // Finds the chosen peer by id in the people array. If no entry matches, the
                    // button shows a prompt, or a different label when the list is empty.
                    val selectedPerson = (0 until people.length()).map { people.getJSONObject(it) }.firstOrNull { it.optString("id") == peerId }
                    // The menu button is disabled while no people are loaded, so peerId can only
                    // be set from a loaded entry.
                    TextButton(onClick = { peopleMenu = true }, enabled = people.length() > 0) {
                        Text(selectedPerson?.optString("username") ?: if (people.length() > 0) "选择同学" else "暂无同学")
                    }
                    DropdownMenu(expanded = peopleMenu, onDismissRequest = { peopleMenu = false }) {
                        for (index in 0 until people.length()) {
                            val person = people.getJSONObject(index)
                            DropdownMenuItem(
                                text = { Text(person.optString("username")) },
                                onClick = {
                                    peerId = person.optString("id")
                                    peopleMenu = false
                                }
                            )
                        }
                    }
                }
            }
            if (loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            notice?.let {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error)
            }
            ChatMessageList(
                messages,
                accountId,
                username,
                room,
                token,
                listState,
                Modifier.weight(1f)
            ) { message ->
                if (token != null) {
                    // The room and peer are captured at click time. They choose the recall path
                    // and are checked again before the reply is applied.
                    val currentRoom = room
                    val currentPeer = peerId
                    scope.launch {
                        try {
                            // Private recalls use the message path without the with query, while
                            // room recalls are nested under the room, for example
                            // "/api/class-circle/rooms/class/messages/7/recall".
                            val base = if (currentRoom == "private") {
                                "/api/class-circle/messages"
                            } else {
                                "/api/class-circle/rooms/$currentRoom/messages"
                            }
                            val data = connection.call("$base/${message.optString("id")}/recall", "POST", JSONObject())
                            if (connection.isCurrent() && room == currentRoom && peerId == currentPeer) {
                                // When the server returns a messages array, it replaces the whole
                                // list. A reply without one leaves the list unchanged until the
                                // next poll.
                                data.optJSONArray("messages")?.let { messages = it }
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            notice = error.message
                        }
                    }
                }
            }
            // Pending attachments are shown by name only, each capped at 140dp wide, until they
            // are sent or the view changes.
            if (attachments.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    attachments.forEach { item ->
                        Text(
                            item.name,
                            Modifier.widthIn(max = 140.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Surface(tonalElevation = 3.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // sending disables both attaching and sending until the current post finishes.
                    IconButton(onClick = { picker.launch("*/*") }, enabled = !sending) {
                        Icon(Icons.Outlined.AttachFile, contentDescription = "添加附件")
                    }
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("说点什么") }
                    )
                    TextButton(
                        onClick = {
                            if (token == null) return@TextButton
                            val currentRoom = room
                            val currentPeer = peerId
                            val content = draft.trim()
                            val files = attachments
                            if (content.isEmpty() && files.isEmpty()) return@TextButton
                            sending = true
                            scope.launch {
                                try {
                                    val path = if (currentRoom == "private") {
                                        "/api/class-circle/messages?with=$currentPeer"
                                    } else {
                                        "/api/class-circle/rooms/$currentRoom/messages"
                                    }
                                    // Attachments go inline as name, mime and Base64 data inside
                                    // the same JSON body as the text.
                                    val body = JSONObject().put("content", content).put("attachments", attachmentsJson(files))
                                    val data = connection.call(path, "POST", body)
                                    if (connection.isCurrent() && room == currentRoom && peerId == currentPeer) {
                                        data.optJSONArray("messages")?.let { messages = it }
                                    }
                                    // The draft, attachments and notice are cleared only on
                                    // success, and only while they still hold what was sent. On
                                    // failure the inputs stay so the user can send again.
                                    if (draft.trim() == content) draft = ""
                                    if (attachments == files) attachments = emptyList()
                                    notice = null
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    notice = error.message
                                } finally {
                                    // sending is reset in finally so the controls are enabled
                                    // again after both success and failure.
                                    sending = false
                                }
                            }
                        },
                        enabled = !sending && token != null && (room != "private" || peerId.isNotBlank())
                    ) { Text("发送") }
                }
            }
        }
    }
}

/**
 * Draws the conversation in the space its modifier gives it, usually the weighted middle of the
 * column. An empty array shows a centered placeholder in that same space instead of a list.
 */
@Composable
private fun ChatMessageList(
    messages: JSONArray,
    accountId: String,
    username: String?,
    room: String,
    token: String?,
    state: LazyListState,
    modifier: Modifier = Modifier,
    onRecall: (JSONObject) -> Unit
) {
    if (messages.length() == 0) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text("还没有消息，发一条打个招呼吧", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = state,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Items are keyed by message id so scroll position and item state follow a message when
        // the list is replaced. A message without an id falls back to its index as a string.
        items(
            (0 until messages.length()).toList(),
            key = { index -> messages.getJSONObject(index).optString("id", index.toString()) }
        ) { index ->
            val message = messages.getJSONObject(index)
            ChatBubble(
                message,
                accountId,
                username,
                room,
                token,
                onRecall
            )
        }
    }
}

/**
 * Renders one message as a recall notice or as a bubble. The bubble is aligned right for the
 * user's own messages and left, with an initial avatar and a name, for others.
 */
@Composable
internal fun ChatBubble(
    message: JSONObject,
    accountId: String,
    username: String?,
    room: String,
    token: String?,
    onRecall: (JSONObject) -> Unit
) {
    // The author object is read from "author" or, failing that, "from". When neither exists, the
    // name becomes the default label.
    val author = message.optJSONObject("author") ?: message.optJSONObject("from")
    val name = author?.optString("username", "同学") ?: "同学"
    // With a known accountId, ownership is decided by id. When an author object exists its "id" is
    // used, even if empty, and "fromId" is read only when no author object exists. Without an
    // accountId, names are compared instead.
    val mine = if (accountId.isNotBlank()) {
        (author?.optString("id") ?: message.optString("fromId")) == accountId
    } else name == username
    // optLong returns 0 for a missing field, so only a positive recalledAt turns the bubble into a
    // one-line recall notice.
    if (message.optLong("recalledAt") > 0) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (mine) "你撤回了一条消息" else "$name 撤回了一条消息",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
        return
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!mine) {
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    name.take(1).uppercase(),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.widthIn(max = 310.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (!mine) Text(
                name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
            ) {
                Column(
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Blank content is skipped, so a message with only attachments shows just the
                    // attachment rows.
                    message.optString("content").takeIf { it.isNotBlank() }
                        ?.let { Text(it) }
                    Attachments(
                        message.optJSONArray("attachments"),
                        room,
                        message.optString("id"),
                        token
                    )
                }
            }
            Text(
                formatTime(message.optLong("createdAt")),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The recall button appears only on the user's own messages that the server flags with
            // canRecall.
            if (mine && message.optBoolean("canRecall")) {
                TextButton(
                    onClick = { onRecall(message) },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                ) {
                    Text("撤回")
                }
            }
        }
    }
}

/**
 * Lists a message's attachments, each with an open button. The error state is keyed on messageId,
 * so it resets when this slot shows a different message, and one error line is shared by all
 * attachments of the message.
 */
@Composable
private fun Attachments(items: JSONArray?, room: String, messageId: String, token: String?) {
    if (items == null || items.length() == 0) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember(messageId) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        for (index in 0 until items.length()) {
            val file = items.getJSONObject(index)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.AttachFile, null, Modifier.size(16.dp))
                Text(file.optString("name", "附件"), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                TextButton(onClick = {
                    if (token == null) return@TextButton
                    scope.launch {
                        try {
                            // Any failure to decode, write or launch is caught and shown under the
                            // list. A later successful open clears it.
                            openAttachment(context, file)
                            error = null
                        } catch (caught: Exception) {
                            error = caught.message
                        }
                    }
                }, enabled = token != null) { Text("打开") }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * Decodes an inline attachment into the app cache and opens it with a chooser. It throws when the
 * data cannot be decoded or written, or when no activity can be started.
 */
internal fun openAttachment(context: Context, attachment: JSONObject) {
    val directory = File(context.cacheDir, "class-circle").apply { mkdirs() }
    val mime = attachment.optString("mime", "application/octet-stream")
    val fileName = attachment.optString("name", "附件").attachmentFileName(mime)
    // A millisecond timestamp prefix gives each open its own file, so opening the same attachment
    // twice does not overwrite a file another app may still be reading.
    val target = File(directory, "${System.currentTimeMillis()}-$fileName")
    target.writeBytes(Base64.decode(attachment.optString("data"), Base64.DEFAULT))
    // getUriForFile needs a FileProvider registered under the authority
    // "<packageName>.fileprovider" that covers the cache directory. Otherwise it throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        .putExtra(Intent.EXTRA_TITLE, fileName)
    // Setting clipData lets the read permission flags reach the app picked from the chooser, not
    // only the chooser itself.
    intent.clipData = ClipData.newRawUri(fileName, uri)
    context.startActivity(Intent.createChooser(intent, "打开附件"))
}

/**
 * Cleans a name before it is used as a file name. It trims it, falls back to a default when blank,
 * keeps only the part after the last '/' or '\', and replaces control characters with '_'.
 */
internal fun String.attachmentFileName(mime: String): String {
    val fileName = trim()
        .ifBlank { "附件" }
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[\\u0000-\\u001F\\u007F]"), "_")

    // A non-image name that already has a dot is kept. Otherwise an extension is added from the
    // MIME type, for example "report" with application/pdf becomes "report.pdf", and an unmapped
    // type adds nothing.
    if (!mime.startsWith("image/")) return if ('.' in fileName) fileName else "$fileName${mime.mimeExtension()}"

    // An image name loses its last extension and gets ".jpg", matching the JPEG that
    // normalizeAttachment produces when it re-encodes. For example "C:\pics\cat.png" becomes
    // "cat.jpg", and ".png" has an empty base, so it becomes the image default name with ".jpg".
    val baseName = fileName.substringBeforeLast('.', fileName).ifBlank { "图片" }
    return "$baseName.jpg"
}

/**
 * Lowercases with Locale.US so that mixed-case MIME types map the same way whatever the device
 * language. Unknown types return an empty string.
 */
private fun String.mimeExtension(): String = when (lowercase(Locale.US)) {
    "application/pdf" -> ".pdf"
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ".pptx"
    "application/vnd.ms-powerpoint" -> ".ppt"
    "audio/x-wav", "audio/wav" -> ".wav"
    "text/plain" -> ".txt"
    "video/mp4" -> ".mp4"
    "audio/mpeg" -> ".mp3"
    else -> ""
}

/**
 * Builds the attachment array for a post, one object per file with name, mime and Base64 data, in
 * list order.
 */
internal fun attachmentsJson(list: List<CircleAttachment>): JSONArray = JSONArray().apply {
    list.forEach { put(JSONObject().put("name", it.name).put("mime", it.mime).put("data", it.data)) }
}

/**
 * optLong gives 0 for a missing createdAt, so zero or negative times show no timestamp. Other
 * times are formatted as month-day and hour-minute in the device's default time zone.
 */
private fun formatTime(value: Long): String {
    if (value <= 0L) return ""
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(value))
}

/**
 * Shrinks images so their longer side is about 1600 pixels or less and re-encodes them as JPEG at
 * quality 72. Non-image data, or anything that cannot be decoded, is returned unchanged.
 */
internal fun normalizeAttachment(mime: String, bytes: ByteArray): ByteArray {
    if (!mime.startsWith("image/")) return bytes
    return try {
        // inJustDecodeBounds reads only the width and height, without allocating a bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Ceiling division of the longer side by 1600. A 4000×3000 image gives (4000+1599)/1600 =
        // 3, while a 1600-wide one gives 1. When bounds cannot be read, both sides are -1, so
        // (−1+1599)/1600 = 0 is raised to 1.
        val sample = maxOf(1, (maxOf(bounds.outWidth, bounds.outHeight) + 1599) / 1600)
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return bytes
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 72, output)
            // The bitmap is recycled after compression, since only the encoded bytes are needed.
            bitmap.recycle()
            output.toByteArray()
        }
    } catch (error: Exception) {
        // Any decoding or encoding error falls back to the original bytes, so attaching never
        // fails because of image processing.
        bytes
    }
}
