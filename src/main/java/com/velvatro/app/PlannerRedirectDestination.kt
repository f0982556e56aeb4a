/*
 * Draws no content of its own; when it first enters composition it replaces itself with a
 * navigation to the planner route.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PlannerRedirectDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Sends the user straight on to the planner, keeping a single planner entry on the back stack.
        LaunchedEffect(Unit) {
            nav.navigate(Dest.Planner.route) {
                popUpTo(Dest.Planner.route) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
