/*
 * Connects the chat screen to the nav graph by passing the shared view model through and mapping
 * the screen's back action onto the controller.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.chat.AiChatScreen

class AiChatDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops the top entry, which returns to whatever screen opened the chat.
        AiChatScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
        )
    }
}
