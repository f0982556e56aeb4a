/*
 * Places the update screen in the nav graph; it needs no view model or arguments.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.update.AppUpdateScreen

class AppUpdateDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The only behaviour wired in is back, which pops the top entry off the stack.
        AppUpdateScreen(onBack = { nav.popBackStack() })
    }
}
