/*
 * Navigation options that pop the back stack up to and including the planner, then reuse the
 * target if it is already on top.
 */
package com.velvatro.app

import androidx.navigation.NavOptionsBuilder

internal object PlannerNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        with(options) {
        popUpTo(Dest.Planner.route) { inclusive = true }
        launchSingleTop = true
        }
    }
}
