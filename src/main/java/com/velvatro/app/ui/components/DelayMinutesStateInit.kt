package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Creates a new delay state starting at 1, so a shift is one minute by default.
 */
internal object DelayMinutesStateInit : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(1)
}
