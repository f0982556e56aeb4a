/*
 * Shows the admin screen with the current cloud session token, and maps back onto the navigation
 * controller.
 */
package com.velvatro.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.ui.cloud.AdminScreen

class AdminDestination(
    private val context: Context,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A new CloudSession is built from the context and its token read on every recomposition,
        // because no remember wraps it; a null token reaches the screen as an empty string.
        val token = CloudSession(context).token
        AdminScreen(
            token = token.orEmpty(),
            onBack = { nav.popBackStack() },
        )
    }
}
