/*
 * Shows the import screen with the shared view model; the entry's arguments are not read and no
 * navigation callbacks are passed.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.importer.ImportScreen

internal class ImportDestination(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ImportScreen(vm)
    }
}
