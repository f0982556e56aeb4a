/*
 * Supplies the modal drawer's content: a WorkspaceSidebar driven by shared Compose state. Reading
 * queryState.value during composition makes the sidebar recompose when the query changes, and its
 * edits write back into that same state. The new-note path sets the same selection and editor
 * flags as NewNoteAction, then also closes the drawer.
 */
package com.velvatro.app.ui.notes

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DrawerSheetContent(
    private val onBack: () -> Unit,
    private val queryState: MutableState<String>,
    private val scope: CoroutineScope,
    private val selectedIdState: MutableState<Long?>,
    private val editorOpenState: MutableState<Boolean>,
    private val drawerState: DrawerState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ModalDrawerSheet {
            WorkspaceSidebar(
                query = queryState.value,
                onQueryChange = remember { { value: String -> queryState.value = value } },
                onBack = onBack,
                onNew = {
                    selectedIdState.value = null
                    editorOpenState.value = true
                    scope.launch { drawerState.close() }
                },
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(12.dp),
            )
        }
    }
}
