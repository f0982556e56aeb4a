/*
 * Callback that copies each edited room value into the shared form state.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class CourseCorrectionRoomChange(private val roomState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        roomState.value = value
    }
}
