/*
 * Builds the notes workspace screen as a composable object: invoking it lays out a Scaffold whose
 * top bar is NotesWorkspaceTopBar and whose body is NotesWorkspaceContent. The editor-open flag
 * and the selected note id are the same MutableState instances passed to both. A change made
 * through either part is therefore seen by the other on recomposition.
 */
package com.velvatro.app.ui.notes

import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * visibleNotes is a plain list fixed for this instance, while notes is read through State, so only
 * notes can change without building a new scaffold.
 */
internal class NotesWorkspaceScaffold(
    private val editorOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val selectedId: MutableState<Long?>,
    private val vm: AppViewModel,
    private val onOpenNote: (Long?) -> Unit,
    private val visibleNotes: List<NoteEntity>,
    private val notes: State<List<NoteEntity>>
) : @Composable () -> Unit {

    /**
     * The Scaffold's padding goes to the content so the body sits below the top bar.
     */
    @Composable
    override fun invoke() {
        // Transparent container so the workspace background shows through.
        Scaffold(
            topBar = NotesWorkspaceTopBar(
                editorOpen = editorOpen,
                scope = scope,
                drawerState = drawerState,
                selectedId = selectedId,
            ),
            containerColor = Color.Transparent,
        ) { padding ->
            NotesWorkspaceContent(
                padding = padding,
                vm = vm,
                onOpenNote = onOpenNote,
                visibleNotes = visibleNotes,
                editorOpen = editorOpen,
                notes = notes,
                selectedId = selectedId,
            )
        }
    }
}
