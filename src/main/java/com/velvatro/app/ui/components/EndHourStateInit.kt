package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Creates a new end-hour state starting at 8; a reset replaces it with a period's end hour.
 */
internal object EndHourStateInit : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(8)
}
