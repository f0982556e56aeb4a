/*
 * Shows the campus run screen, whose back action pops this destination off the navigation stack.
 */
package com.velvatro.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.velvatro.app.ui.run.CampusRunScreen

@Composable
internal fun CampusRunContent(
    nav: NavHostController,
) {
    CampusRunScreen(
        onBack = { nav.popBackStack() },
    )
}
