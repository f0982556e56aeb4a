/*
 * Shows the native flashcard screen, reached from the vocabulary screen's start-flashcards action,
 * with back popping the host's stack.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.vocabulary.VocabularyFlashcardScreen

internal class VocabularyFlashcardEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When the vocabulary screen pushed this destination, popping returns to it.
        VocabularyFlashcardScreen(onBack = { nav.popBackStack() })
    }
}
