/*
 * Destination content for the class circle screen; its back action pops the controller's back
 * stack, and the animation scope and entry are not used.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.community.ClassCircleScreen

internal class ClassCircleRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ): Unit = run {
        ClassCircleScreen(onBack = { nav.popBackStack() })
    }
}
