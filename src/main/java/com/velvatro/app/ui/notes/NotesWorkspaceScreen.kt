/*
 * Shows the personal notes workspace: a sidebar with search and "new note", a filtered note list,
 * and an inline editor, all fed from vm.allNotes(). The root composable owns the shared state
 * (selected id, search query, editorOpen), passes values down and receives callbacks up, so the
 * list and the editor never reference each other. At 840dp and wider the three panes sit side by
 * side. Narrower screens put the sidebar in a modal drawer and show either the list or the editor.
 * Saves and deletes go straight to the view model, and the list it emits next comes back through
 * the collected state.
 */
package com.velvatro.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality
import kotlinx.coroutines.launch

/**
 * Root of the workspace, and the only place where selection, query and editorOpen are written.
 * Children change them only through the lambdas built here. onOpenNote receives a note id, or 0L
 * when the editor has no note.
 */
@Composable
fun NotesWorkspaceScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onOpenNote: (Long) -> Unit
) {
    // Until the flow emits, notes is the empty initial list, so the first frame shows the
    // empty-list message and the selection effect finds nothing to pick.
    val notes by vm.allNotes().collectAsState(initial = emptyList())
    currentUiQuality()
    // Null means either that nothing is selected yet or that "new note" was chosen.
    // WorkspaceEditor treats a null note as a new one.
    val selectedIdState = remember { mutableStateOf<Long?>(null) }
    var selectedId by selectedIdState
    var query by remember { mutableStateOf("") }
    // Only the narrow layout reads this flag. The wide layout always shows the editor.
    val editorOpenState = remember { mutableStateOf(false) }
    var editorOpen by editorOpenState
    // A blank query keeps every note. Otherwise a note stays if its title or its content contains
    // the query, ignoring case, so "lab" matches the title "Lab Notes". Only the list uses this
    // result. The editor looks up the selection in the full list.
    val filtered = notes.filter { note ->
        query.isBlank() || note.title.contains(query, ignoreCase = true) || note.content.contains(query, ignoreCase = true)
    }
    // Drop a selection whose note disappeared, then fall back to the first note
    LaunchedEffect(notes) {
        // The effect is keyed on notes, so it reruns on each emission and not when onNew sets
        // selectedId to null. That null survives until the list changes. After the next emission,
        // for example when a note is saved, it falls back to the first note as ordered by the view
        // model.
        if (selectedId != null && notes.none { it.id == selectedId }) selectedId = null
        if (selectedId == null && notes.isNotEmpty()) selectedId = notes.first().id
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At a width of 1000dp, 24dp of padding and two 10dp gaps leave 956dp. The sidebar takes
        // 220dp and the list 300dp, so the weighted editor gets 436dp.
        if (maxWidth >= 840.dp) {
            Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                WorkspaceSidebar(
                    query = query,
                    onQueryChange = { query = it },
                    onBack = onBack,
                    onNew = { selectedId = null; editorOpen = true },
                    modifier = Modifier.width(220.dp).fillMaxHeight()
                )
                // Selecting a note also sets editorOpen, so the narrow layout opens the same note
                // after a resize.
                WorkspaceNoteList(
                    notes = filtered,
                    selectedId = selectedId,
                    onSelect = { selectedId = it; editorOpen = true },
                    onDelete = vm::deleteNote,
                    modifier = Modifier.width(300.dp).fillMaxHeight()
                )
                // Looked up in notes rather than filtered, so a note hidden by the search stays
                // open in the editor.
                WorkspaceEditor(
                    vm = vm,
                    note = notes.firstOrNull { it.id == selectedId },
                    onOpenFullEditor = { onOpenNote(it) },
                    modifier = Modifier.weight(1f).fillMaxHeight()
                )
            }
        } else {
            // This state lives only inside the narrow branch. Crossing the 840dp breakpoint
            // removes it from composition, and the drawer starts closed the next time. Query and
            // selection live above and survive the switch.
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            val scope = rememberCoroutineScope()
            // drawerState.close() is a suspend function, so the callbacks launch it on the
            // remembered scope instead of calling it directly.
            ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = {
                    WorkspaceSidebar(
                        query = query,
                        onQueryChange = { query = it },
                        onBack = onBack,
                        onNew = { selectedId = null; editorOpen = true; scope.launch { drawerState.close() } },
                        modifier = Modifier.fillMaxHeight().width(220.dp)
                    )
                }
            ) {
                // The scaffold shows either the editor or the list, never both, based on
                // editorOpen; its top bar goes back to the list or starts a new note.
                NotesWorkspaceScaffold(editorOpenState, scope, drawerState, selectedIdState, vm, { onOpenNote(it ?: 0L) }, filtered, rememberUpdatedState(notes))()
            }
        }
    }
}

/**
 * Stateless sidebar. The query text and every action belong to the caller, which allows the same
 * instance to serve as a fixed pane or as drawer content.
 */
@Composable
internal fun WorkspaceSidebar(
    query: String,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onNew: () -> Unit,
    modifier: Modifier = Modifier
) {
    GlassSurface(
        quality = currentUiQuality(),
        modifier = modifier
    ) {
        Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The add icon is rotated 45 degrees, so the plus appears as a cross for the back
                // action.
                IconButton(onClick = onBack) { Icon(Icons.Outlined.Add, contentDescription = "返回", modifier = Modifier.rotate(45f)) }
                Text("ClassNote", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            }
            Text("个人空间", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true
            )
            // The clip comes before clickable, so the ripple follows the rounded shape. Padding
            // comes after it, so the padded area is also tappable.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onNew).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Add, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("新建笔记", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
            }
            Divider()
            Text("笔记本", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            // These rows take no click handler, and which one is highlighted is fixed by the
            // literal passed here.
            WorkspaceNavRow(Icons.Outlined.Bookmarks, "全部笔记", selected = true)
            WorkspaceNavRow(Icons.Outlined.Bookmarks, "课程笔记", selected = false)
            WorkspaceNavRow(Icons.Outlined.Bookmarks, "收藏", selected = false)
            // The weighted spacer takes the leftover height and pins the footer text to the bottom
            // of the column.
            Spacer(Modifier.weight(1f))
            Text("本地保存 · 自动备份按账号设置", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Display-only row. The selected flag switches the background tint and the icon and text colours
 * to primary.
 */
@Composable
private fun WorkspaceNavRow(icon: ImageVector, label: String, selected: Boolean) {
    // A 12% tint of primary marks the selected row. Unselected rows stay transparent, so the
    // surface behind shows through.
    val background = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(background).padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        Text(label, color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Renders whatever list it is given, already filtered by the caller. The count and the empty
 * message reflect that filtered list, not every stored note.
 */
@Composable
internal fun WorkspaceNoteList(
    notes: List<NoteEntity>,
    selectedId: Long?,
    onSelect: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    GlassSurface(
        quality = currentUiQuality(),
        modifier = modifier
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("全部笔记", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("${notes.size} 条笔记", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
                Icon(Icons.Outlined.MoreHoriz, contentDescription = "更多", tint = MaterialTheme.colorScheme.outline)
            }
            Divider()
            // With a search that matches nothing, this same empty message appears even when notes
            // exist.
            if (notes.isEmpty()) {
                Text("还没有笔记\n点击左侧新建一条", Modifier.padding(18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Items carry no key, so list positions identify rows across recompositions.
                LazyColumn(contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(notes) { note ->
                        Row(
                            Modifier.clip(RoundedCornerShape(16.dp)).fillMaxWidth().background(if (note.id == selectedId) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else Color.Transparent).clickable { onSelect(note.id) }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(note.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
                                // Blank content shows the placeholder instead. Otherwise only the
                                // first non-blank line is shown, and maxLines 2 limits how far that
                                // single line may wrap.
                                Text(
                                    if (note.content.isBlank()) "空文档" else note.content.lineSequence().first { it.isNotBlank() },
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // This clickable sits inside the row's clickable and consumes the tap,
                            // so deleting does not also select the note. The callback passes the
                            // id directly to the view model's delete.
                            Icon(Icons.Outlined.DeleteOutline, contentDescription = "删除", tint = MaterialTheme.colorScheme.outline, modifier = Modifier.clickable { onDelete(note.id) }.padding(8.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds editable copies of the note's title and content. Nothing reaches the view model until the
 * save button is pressed.
 */
@Composable
internal fun WorkspaceEditor(
    vm: AppViewModel,
    note: NoteEntity?,
    onOpenFullEditor: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the note id, so choosing another note resets title, content and saved. A new
    // emission of the same note with the same id keeps the local text and does not overwrite
    // unsaved edits.
    var title by remember(note?.id) { mutableStateOf(note?.title.orEmpty()) }
    var content by remember(note?.id) { mutableStateOf(note?.content.orEmpty()) }
    // Turns true after a save and back to false on any typed change. It only selects the status
    // text.
    var saved by remember(note?.id) { mutableStateOf(false) }
    // A null note, including the one WorkspaceNoteList passes after "new note", switches the
    // header and is passed as null to saveNote.
    val isNew = note == null
    GlassSurface(
        quality = currentUiQuality(),
        modifier = modifier
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (isNew) "新建笔记" else "笔记编辑器", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(if (saved) "已保存到本地" else "所有改动保存在设备上", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
                // Without a note there is no id, so 0L is sent and the caller must handle it.
                IconButton(onClick = { onOpenFullEditor(note?.id ?: 0L) }) { Icon(Icons.Outlined.MoreHoriz, null) }
                // Passes the original note, possibly null, with the edited strings. The view model
                // decides whether this inserts or updates.
                Button(onClick = {
                    vm.saveNote(note, title, content)
                    saved = true
                }) { Text("保存") }
            }
            Divider()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each button appends its Markdown snippet to the end of the content, not at the
                // cursor: a heading marker, bold markers, a list bullet, a display-math block and
                // a code fence.
                IconButton(onClick = { content += "\n# " }) { Icon(Icons.Outlined.Add, null) }
                IconButton(onClick = { content += "****" }) { Icon(Icons.Outlined.Add, null) }
                IconButton(onClick = { content += "\n- " }) { Icon(Icons.Outlined.Add, null) }
                IconButton(onClick = { content += "\n$$\n\n$$\n" }) { Icon(Icons.Outlined.Add, null) }
                IconButton(onClick = { content += "\n```\n\n```\n" }) { Icon(Icons.Outlined.Add, null) }
                // These three buttons do the same thing as the header's more button: they hand the
                // id, or 0L, to the full editor.
                IconButton(onClick = { onOpenFullEditor(note?.id ?: 0L) }) { Icon(Icons.Outlined.Add, null) }
                IconButton(onClick = { onOpenFullEditor(note?.id ?: 0L) }) { Icon(Icons.Outlined.Add, null) }
                IconButton(onClick = { onOpenFullEditor(note?.id ?: 0L) }) { Icon(Icons.Outlined.Add, null) }
            }
            // The column scrolls, so its children get unbounded height. The content field
            // therefore uses a fixed height instead of filling the space.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp, vertical = 12.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it; saved = false },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
                    placeholder = { Text("标题") },
                    singleLine = true
                )
                Spacer(Modifier.height(10.dp))
                Text("支持 Markdown、LaTeX、MathML；附件和触控笔手写可从工具栏打开完整编辑。", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(12.dp))
                // Each edit updates the local copy and clears the saved status.
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it; saved = false },
                    modifier = Modifier.fillMaxWidth().height(440.dp),
                    placeholder = { Text("正文") },
                    minLines = 16
                )
            }
        }
    }
}
