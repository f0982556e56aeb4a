/*
 * Redirects to the planner route once this content is composed.
 */
package com.velvatro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController

@Composable
internal fun PlannerRedirectContent(nav: NavHostController) {
    LaunchedEffect(Unit) {
        nav.navigate(Dest.Planner.route) {
            // Drops the old planner entry, leaving one copy.
            popUpTo(Dest.Planner.route) { inclusive = true }
            launchSingleTop = true
        }
    }
}
