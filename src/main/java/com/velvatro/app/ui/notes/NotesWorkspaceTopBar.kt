/*
 * Draws the notes workspace top bar from two MutableState holders shared with WorkspaceContent.
 * The title and navigation icon follow editorOpen. The add action shows only while the list is
 * visible, and it clears selectedId before setting editorOpen.
 */
package com.velvatro.app.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The opt-in is required because SmallTopAppBar belongs to the experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WorkspaceTopBar(
    editorOpen: MutableState<Boolean>,
    selectedId: MutableState<Long?>,
    onToggleDrawer: () -> Unit,
) {
    SmallTopAppBar(
        title = { Text(if (editorOpen.value) "编辑" else "笔记") },
        navigationIcon = {
            IconButton(onClick = onToggleDrawer) {
                // The icon switches between a back arrow and a menu with editorOpen, but every
                // press goes to onToggleDrawer, so that callback alone decides what happens.
                Icon(
                    if (editorOpen.value) Icons.Outlined.ArrowBack else Icons.Outlined.Menu,
                    contentDescription = "导航",
                )
            }
        },
        actions = {
            if (!editorOpen.value) {
                // Opens the editor on a fresh, unsaved note
                IconButton(onClick = {
                    selectedId.value = null
                    editorOpen.value = true
                }) {
                    Icon(Icons.Outlined.Add, contentDescription = "新建笔记")
                }
            }
        },
    )
}

/** The scaffold's top bar: [WorkspaceTopBar], whose navigation icon runs [WorkspaceNavigationClick]. */
internal fun NotesWorkspaceTopBar(editorOpen: MutableState<Boolean>, scope: kotlinx.coroutines.CoroutineScope, drawerState: androidx.compose.material3.DrawerState, selectedId: MutableState<Long?>): @Composable () -> Unit =
    { WorkspaceTopBar(editorOpen, selectedId, WorkspaceNavigationClick(scope, editorOpen, drawerState)) }
