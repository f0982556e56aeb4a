/*
 * Zero-argument function object that builds a Compose integer state which recomposition can
 * observe.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object StartMinuteInit : () -> MutableIntState {
    /**
     * Every call creates a separate state object that starts at 0.
     */
    override fun invoke() = mutableIntStateOf(0)
}
