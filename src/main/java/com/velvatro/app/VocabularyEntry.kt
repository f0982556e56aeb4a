/*
 * Shows the native vocabulary screen and routes its two actions: back pops the host's stack, and
 * starting flashcards pushes the flashcard destination.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.vocabulary.VocabularyScreen

internal class VocabularyEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // launchSingleTop keeps a repeated start from pushing a second flashcard entry.
        VocabularyScreen(onBack = { nav.popBackStack() }, onOpenFlashcards = { nav.navigate(Dest.VocabularyFlashcards.route) { launchSingleTop = true } })
    }
}
