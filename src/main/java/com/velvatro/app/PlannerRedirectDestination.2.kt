/*
 * Redirects to the planner route as soon as it is composed and draws nothing itself.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class PlannerRedirectDestination(private val nav: NavHostController) {
    // Forwards to the planner once, replacing any planner entry already on the stack.
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on Unit, the effect starts once each time this entry enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            nav.navigate(Dest.Planner.route) { popUpTo(Dest.Planner.route) { inclusive = true }; launchSingleTop = true }
        }
    }
}
