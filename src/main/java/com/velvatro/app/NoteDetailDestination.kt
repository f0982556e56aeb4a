/*
 * Shows one note using both ids parsed from the entry; back pops the stack and the second callback
 * opens handwriting for the same pair.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.notes.NoteDetailScreen

internal class NoteDetailDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val courseId = entry.arguments?.getString("courseId")?.toLongOrNull() ?: 0L
        // Each id falls back to 0L on its own, so a bad noteId leaves a valid courseId intact.
        val noteId = entry.arguments?.getString("noteId")?.toLongOrNull() ?: 0L
        NoteDetailScreen(vm, courseId, noteId, { nav.popBackStack() }, { nav.navigate("handwriting/$courseId/$noteId") })
    }
}
