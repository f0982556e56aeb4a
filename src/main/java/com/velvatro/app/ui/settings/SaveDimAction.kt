/*
 * Suspend action that saves a new dim level into the stored background spec, using the selectedDim
 * captured when the action is built.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import androidx.compose.runtime.State
import com.velvatro.app.ui.theme.BackgroundSpec
import com.velvatro.app.ui.theme.UiPrefs

class SaveDimAction(
    private val context: Context,
    private val selectedDim: Float,
    private val currentBg: State<BackgroundSpec>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Only dim is replaced; mode, preset and photo fields come from the background value
        // current when the save runs.
        UiPrefs.saveBackground(context, backgroundValue(currentBg).copy(dim = selectedDim))
    }
}
