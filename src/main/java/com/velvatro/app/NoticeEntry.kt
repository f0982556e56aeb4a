/*
 * Shows the native notice screen for a navigation destination, mapping its back action to popping
 * the host's back stack.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.notice.NoticeScreen

internal class NoticeEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Popping removes this destination and returns to the one beneath it.
        NoticeScreen(onBack = { nav.popBackStack() })
    }
}
