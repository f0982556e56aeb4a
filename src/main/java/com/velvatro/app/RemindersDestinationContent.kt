/*
 * Opens the settings screen with its reminders section pre-expanded, giving reminders its own
 * destination.
 */
package com.velvatro.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.settings.SettingsScreen

@Composable
internal fun RemindersDestinationContent(
    vm: AppViewModel,
    nav: NavHostController,
) {
    // Back and update callbacks match the plain settings destination.
    SettingsScreen(
        vm = vm,
        onBack = { nav.popBackStack() },
        onCheckAppUpdate = { nav.navigate(Dest.AppUpdate.route) },
        initialExpandedSection = "reminders",
    )
}
