/*
 * Function object that pops the top back-stack entry when it is called.
 */
package com.velvatro.app

import androidx.navigation.NavHostController

class PopBackAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
