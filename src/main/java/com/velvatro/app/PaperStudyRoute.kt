/*
 * Destination content for the paper study screen; its back action pops the controller's back
 * stack, and the scope and entry are never read.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.paper.PaperStudyScreen

internal class PaperStudyRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ): Unit = run {
        PaperStudyScreen(onBack = { nav.popBackStack() })
    }
}
