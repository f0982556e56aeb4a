/*
 * Handles a click on the navigation icon, using the shared editor flag and the drawer state to choose
 * between two actions.
 */
package com.velvatro.app.ui.notes

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkspaceNavigationClick(
    private val scope: CoroutineScope,
    private val editorOpenState: MutableState<Boolean>,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // Leaves the editor when it is open, otherwise shows the drawer.
        if (editorOpenState.value) {
            // Only the flag is cleared; the selected note id stays as it was.
            editorOpenState.value = false
        } else {
            // open() suspends for the drawer animation, so it runs in a coroutine on the given
            // scope.
            scope.launch { drawerState.open() }
        }
    }
}
