/*
 * What the appearance pane's save actions share: saveAppearance runs one save with the pane's
 * saving and error states, and the accessors read the background and set the dim slider's states.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvatro.app.ui.theme.BackgroundSpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs one appearance save; saving is set for its duration and a failure lands in error. */
internal fun saveAppearance(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    scope.launch {
        saving.value = true
        error.value = null
        try {
            block()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = "保存失败：${e.message ?: e.javaClass.simpleName}"
        } finally {
            saving.value = false
        }
    }
}

internal fun AppearanceSettingsSaveBlock(context: android.content.Context, dim: Float, currentBg: State<BackgroundSpec>) =
    SaveDimAction(context, dim, currentBg)

internal fun backgroundValue(bg: State<BackgroundSpec>): BackgroundSpec = bg.value
internal fun setDim(dim: MutableFloatState, value: Float) { dim.floatValue = value }
internal fun setDragging(dragging: MutableState<Boolean>, value: Boolean) { dragging.value = value }
