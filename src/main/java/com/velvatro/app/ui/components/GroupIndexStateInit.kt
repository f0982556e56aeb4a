package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Creates a new group-index state starting at 0, the first entry in the group list.
 */
internal object GroupIndexStateInit : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
