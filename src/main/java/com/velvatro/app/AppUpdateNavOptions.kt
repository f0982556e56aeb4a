/*
 * Options that make a navigate call reuse the destination already on top instead of pushing a
 * second entry for it.
 */
package com.velvatro.app

import androidx.navigation.NavOptionsBuilder

internal object AppUpdateNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        with(options) {
        launchSingleTop = true
        }
    }
}
