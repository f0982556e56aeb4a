/*
 * Shows the settings screen as a destination, turning its back and update callbacks into
 * navigation.
 */
package com.velvatro.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.settings.SettingsScreen

@Composable
internal fun SettingsDestinationContent(
    vm: AppViewModel,
    nav: NavHostController,
) {
    // Back returns to whatever screen opened settings.
    SettingsScreen(
        vm = vm,
        onBack = { nav.popBackStack() },
        onCheckAppUpdate = { nav.navigate(Dest.AppUpdate.route) },
    )
}
