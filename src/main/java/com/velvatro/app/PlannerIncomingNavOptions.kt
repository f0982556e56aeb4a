/*
 * Navigation options that reuse the target destination when it is already on top, instead of
 * pushing a duplicate.
 */
package com.velvatro.app

import androidx.navigation.NavOptionsBuilder

internal object PlannerIncomingNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        with(options) {
        launchSingleTop = true
        }
    }
}
