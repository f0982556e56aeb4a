/*
 * Shows the bundled knowledge web page for a navigation destination, with back handled by popping
 * the host's stack.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.components.EmbeddedWeb

internal class KnowledgeEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only back is wired here, so unlike the exams entry the page gets no callback for opening
        // other routes.
        EmbeddedWeb("knowledge/index.html", onClose = { nav.popBackStack() })
    }
}
