package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Creates a new end-minute state starting at 45, which pairs with the end hour to give 8:45.
 */
internal object EndMinuteStateInit : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(45)
}
