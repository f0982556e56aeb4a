/*
 * Navigation options that keep one top instance: navigating to the current top destination reuses
 * it instead of stacking a second.
 */
package com.velvatro.app

import androidx.navigation.NavOptionsBuilder

internal object ReminderPopupNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        with(options) {
        launchSingleTop = true
        }
    }
}
