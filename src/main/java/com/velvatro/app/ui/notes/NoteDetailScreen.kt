/*
 * The full note editor of one course: title, Markdown content with a small append toolbar, photo
 * attachments from the note camera, and a link to the handwriting pad. An existing note keeps its own
 * course (the notes hub opens notes under course 0). Unsaved text is kept as a draft in SecureStore
 * ("draft-<noteId>", or "draft-new-<courseId>" for a new note) and restored when the editor opens
 * again; saving goes through SaveNoteAction, and afterSave drops the draft and leaves the screen.
 */
package com.velvatro.app.ui.notes

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.ui.AppViewModel
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteDetailScreen(vm: AppViewModel, courseId: Long, noteId: Long, onBack: () -> Unit, onOpenHandwriting: () -> Unit) {
    val context = LocalContext.current
    val drafts = remember { SecureStore(context, "note_drafts") }
    val draftKey = if (noteId > 0) "draft-$noteId" else "draft-new-$courseId"
    val noteCourse = remember { mutableStateOf(courseId) }
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<String>() }
    val saving = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(true) }
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(noteId) {
        val note = if (noteId > 0) vm.getNote(noteId) else null
        val draft = drafts.get(draftKey)?.let { runCatching { JSONObject(it) }.getOrNull() }
        title.value = draft?.optString("title") ?: note?.title.orEmpty()
        content.value = draft?.optString("content") ?: note?.content.orEmpty()
        photos.clear()
        photos.addAll(note?.let { vm.parsePhotos(it.photoFilesJson) }.orEmpty())
        noteCourse.value = note?.courseId ?: courseId
        saved.value = draft == null
        loaded.value = true
    }
    // Unsaved text is written as a draft half a second after the last change.
    LaunchedEffect(title.value, content.value, saved.value) {
        if (!loaded.value || saved.value) return@LaunchedEffect
        delay(500)
        drafts.put(draftKey, JSONObject().put("title", title.value).put("content", content.value).toString())
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.data?.getStringExtra(NoteCameraActivity.EXTRA_PHOTO_PATH)
        if (result.resultCode == Activity.RESULT_OK && path != null) {
            photos.add(File(path).name)
            saved.value = false
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (noteId > 0) "编辑笔记" else "新建笔记") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = {
                    IconButton(onClick = { camera.launch(Intent(context, NoteCameraActivity::class.java)) }) { Icon(Icons.Outlined.PhotoCamera, "拍照") }
                    IconButton(onClick = onOpenHandwriting) { Icon(Icons.Outlined.Draw, "手写") }
                }
            )
        },
        containerColor = Color.Transparent
    ) { pad ->
        if (!loaded.value) return@Scaffold
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(title.value, OnTitleChange(title, saved), Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                TextButton(onClick = AppendHeadingAction(content)) { Text("小标题") }
                TextButton(onClick = AppendBoldAction(content)) { Text("加粗") }
                TextButton(onClick = AppendBulletAction(content)) { Text("列表") }
                TextButton(onClick = AppendQuoteAction(content)) { Text("引用") }
                TextButton(onClick = AppendFormulaAction(content)) { Text("公式") }
            }
            OutlinedTextField(content.value, OnContentChange(content, saved), Modifier.fillMaxWidth(), label = { Text("正文") }, minLines = 10)
            photos.toList().forEach { name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    IconButton(onClick = { photos.remove(name); saved.value = false }) { Icon(Icons.Outlined.Close, "移除附件") }
                }
            }
            Button(
                onClick = SaveNoteAction(vm, noteId, noteCourse.value, photos, saving, title, content, drafts, draftKey, onBack, saved),
                enabled = !saving.value && (title.value.isNotBlank() || content.value.isNotBlank() || photos.isNotEmpty()),
                modifier = Modifier.fillMaxWidth()
            ) { SaveButtonContent(saving.value) }
        }
    }
}

/** What a successful save does: the draft is dropped, the editor counts as saved and closes. */
internal fun afterSave(drafts: SecureStore, draftKey: String, onBack: () -> Unit, savedState: androidx.compose.runtime.MutableState<Boolean>): () -> Unit = {
    drafts.remove(draftKey)
    savedState.value = true
    onBack()
}
