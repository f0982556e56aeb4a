/*
 * Navigation options that reuse the target destination when it already sits on top, so it is not
 * pushed twice.
 */
package com.velvatro.app

import androidx.navigation.NavOptionsBuilder

internal object NoticesNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        with(options) {
        launchSingleTop = true
        }
    }
}
