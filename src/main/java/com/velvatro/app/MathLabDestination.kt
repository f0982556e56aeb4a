/*
 * Connects the math lab screen to the nav graph: the shared view model is handed to the screen
 * unchanged, and its back action goes to the controller.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.math.MathLabScreen

class MathLabDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Leaving the screen pops the top entry rather than navigating to a fixed route.
        MathLabScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
        )
    }
}
