/*
 * Calls the optional recovery callback, but only while the screen is alive.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

internal fun bridgeRecover(onRecover: (() -> Unit)?, alive: MutableState<Boolean>) { if (alive.value) onRecover?.invoke() }
