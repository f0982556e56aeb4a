/*
 * Options for a navigate call that reuse the destination already on top of the stack rather than
 * adding another copy.
 */
package com.velvatro.app

import androidx.navigation.NavOptionsBuilder

internal object ReminderScheduleNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        with(options) {
        launchSingleTop = true
        }
    }
}
