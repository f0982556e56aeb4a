package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Factory whose every call returns a new, independent MutableState<Boolean> that starts as false.
 */
internal object DetailsStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(
            value = false,
        )
    }
}
