/*
 * Builds the callback run when a dim drag ends: it clears the dragging flag, reads the dim once,
 * and passes that value with the current background to saveAppearance, along with the shared
 * saving and error states.
 */
package com.velvatro.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velvatro.app.ui.theme.BackgroundSpec

import kotlinx.coroutines.CoroutineScope

/** Drag-end action: stop dragging, then save the current dim together with the background. */
internal class AppearanceSettingsSaveAction(
    private val dragging: MutableState<Boolean>,
    private val dim: MutableFloatState,
    private val context: Context,
    private val currentBg: State<BackgroundSpec>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the save starts, so the drag state ends whatever the save does.
        dragging.value = false
        // The block receives this number rather than the live state, so later changes to dim don't
        // alter what gets saved.
        val selectedDim = dim.floatValue
        saveAppearance(scope, saving, error, AppearanceSettingsSaveBlock(context, selectedDim, currentBg))
    }
}
