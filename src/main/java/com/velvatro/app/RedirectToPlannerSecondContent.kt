/*
 * Redirects to the planner when first composed.
 */
package com.velvatro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController

@Composable
internal fun RedirectToPlannerSecondContent(nav: NavHostController) {
    // The Unit key runs this once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        nav.navigate(Dest.Planner.route) {
            popUpTo(Dest.Planner.route) { inclusive = true }
            launchSingleTop = true
        }
    }
}
