/*
 * A no-argument callback that pops the given controller's back stack.
 */
package com.velvatro.app

import androidx.navigation.NavHostController

internal class PopBackAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
