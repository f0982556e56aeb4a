/*
 * Calls the optional recovery callback, but only while the screen is alive.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

private fun recover(onRecover: (() -> Unit)?, alive: MutableState<Boolean>) { if (alive.value) onRecover?.invoke() }
