/*
 * Shows the native wordbook screen for a navigation destination, handing it a back action that
 * pops the host's back stack.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.vocabulary.VocabularyWordbookScreen

internal class VocabularyWordbookEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen receives no navigation callback other than back.
        VocabularyWordbookScreen(onBack = { nav.popBackStack() })
    }
}
