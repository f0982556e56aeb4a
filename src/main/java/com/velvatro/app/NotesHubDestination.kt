/*
 * Connects the notes hub to the nav graph, giving it the shared view model and turning its
 * callbacks into back-stack operations.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.notes.NotesHubScreen

class NotesHubDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Opening a note pushes a route whose first segment is a fixed 0, so id 42 gives
        // note/0/42; back pops this entry.
        NotesHubScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onOpenNote = { id -> nav.navigate("note/0/$id") },
        )
    }
}
