/*
 * Shows a course's note list; back pops the stack and a picked note opens its detail route.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.notes.NoteListScreen

internal class NoteListDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent or unparsable "courseId" becomes 0L.
        val courseId = entry.arguments?.getString("courseId")?.toLongOrNull() ?: 0L
        // Course 3 with note 7 navigates to "note/3/7".
        NoteListScreen(vm, courseId, { nav.popBackStack() }, { noteId -> nav.navigate("note/$courseId/$noteId") })
    }
}
