/*
 * Supplies a new Boolean state that starts at false each time it is invoked.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FilterDirtyStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
