/*
 * Shows the bundled planner page in an embedded web view and links its callbacks to the app. Back
 * at the page root needs a second press to close, page navigation goes to the controller with
 * single-top reuse, and logout is passed on.
 */
package com.velvatro.app

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.components.EmbeddedWeb

internal class PlannerRoute(
    private val onLogout: () -> Unit,
    private val context: Context,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ): Unit = run {
        // Remembered so the first press time survives recomposition; starting at 0 puts the first
        // press outside the window.
        val lastBackMs = remember { mutableStateOf(0L) }
        EmbeddedWeb(
            path = "planner/index.html",
            onClose = {
                val now = System.currentTimeMillis()
                // A second back press within two seconds closes the activity.
                if (now - lastBackMs.value < 2000L) {
                    (context as? Activity)?.finish()
                } else {
                    // Presses at 10000 then 11500 differ by 1500 and finish; a second press at
                    // 12500 only records the new time.
                    lastBackMs.value = now
                    android.widget.Toast.makeText(context, "再按一次返回退出课记", android.widget.Toast.LENGTH_SHORT).show()
                }
            },
            onPlannerNavigate = { destination -> nav.navigate(destination) { launchSingleTop = true } },
            onAccountInvalidated = onLogout,
        )
    }
}
