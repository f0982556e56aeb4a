/*
 * A callback object that does nothing, for wherever a () -> Unit is needed.
 */
package com.velvatro.app.ui.auth

/** Callback that does nothing. */
object LoginEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
