/*
 * Shows the handwriting screen for a course and note pair taken from the entry's arguments, with
 * back as its only navigation.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.notes.HandwritingScreen

internal class HandwritingDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val courseId = entry.arguments?.getString("courseId")?.toLongOrNull() ?: 0L
        // Both ids default to 0L when missing or not a Long, as in the other note destinations.
        val noteId = entry.arguments?.getString("noteId")?.toLongOrNull() ?: 0L
        HandwritingScreen(vm, courseId, noteId, { nav.popBackStack() })
    }
}
