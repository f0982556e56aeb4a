/*
 * Supplies a do-nothing action for places that require a callback.
 */
package com.velvatro.app.ui.run

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
