/*
 * Shows the bundled exams web page for a navigation destination, letting the page pop the back
 * stack or ask to open other routes.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.components.EmbeddedWeb

internal class ExamsEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With launchSingleTop, a route the page requests is not pushed again when it is already
        // on top of the stack.
        EmbeddedWeb("exams/index.html", onClose = { nav.popBackStack() }, onPlannerNavigate = { route -> nav.navigate(route) { launchSingleTop = true } })
    }
}
