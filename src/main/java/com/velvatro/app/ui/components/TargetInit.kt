/*
 * Zero-argument function object that builds an observable Compose state holding a nullable Int.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TargetInit : () -> MutableState<Int?> {
    /**
     * Every call creates a separate state that starts empty (null).
     */
    override fun invoke() = mutableStateOf<Int?>(null)
}
