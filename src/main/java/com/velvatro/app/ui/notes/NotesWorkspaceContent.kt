/*
 * Fills the workspace body with either the editor or the note list, chosen by editorOpen. Its
 * state holders are shared with WorkspaceTopBar, so writes from either side recompose both.
 * Picking a row stores its id and then opens the editor. The editor looks that id up in the full
 * notes list, while the list shows only visibleNotes.
 */
package com.velvatro.app.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.ui.AppViewModel

@Composable
internal fun WorkspaceContent(
    padding: PaddingValues,
    editorOpen: MutableState<Boolean>,
    selectedId: MutableState<Long?>,
    notes: List<NoteEntity>,
    visibleNotes: List<NoteEntity>,
    viewModel: AppViewModel,
    onOpenNote: (Long) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
        if (editorOpen.value) {
            // A null selectedId, as after the add action, or an id absent from notes yields null,
            // so the editor receives no note.
            val note = notes.firstOrNull { it.id == selectedId.value }
            WorkspaceEditor(
                vm = viewModel,
                note = note,
                onOpenFullEditor = { onOpenNote(it) },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            WorkspaceNoteList(
                notes = visibleNotes,
                selectedId = selectedId.value,
                onSelect = {
                    selectedId.value = it
                    editorOpen.value = true
                },
                onDelete = { viewModel.deleteNote(it) },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** The scaffold's body: [WorkspaceContent] over the current notes. */
@Composable
internal fun NotesWorkspaceContent(padding: PaddingValues, vm: AppViewModel, onOpenNote: (Long?) -> Unit, visibleNotes: List<NoteEntity>, editorOpen: MutableState<Boolean>, notes: androidx.compose.runtime.State<List<NoteEntity>>, selectedId: MutableState<Long?>) =
    WorkspaceContent(padding, editorOpen, selectedId, notes.value, visibleNotes, vm) { onOpenNote(it) }
