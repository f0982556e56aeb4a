/*
 * Shows the bundled review web page for a navigation destination, handling back by popping the
 * host's back stack.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.components.EmbeddedWeb

internal class ReviewEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only back is wired, so the page gets no callback for opening other routes.
        EmbeddedWeb("review/index.html", onClose = { nav.popBackStack() })
    }
}
