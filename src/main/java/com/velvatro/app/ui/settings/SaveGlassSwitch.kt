/*
 * Change callback for a glass switch that hands each new value to saveAppearance as a
 * SaveGlassAction.
 */
package com.velvatro.app.ui.settings

import android.content.Context

class SaveGlassSwitch(
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * The action is rebuilt on every toggle, so it always carries the value just received.
     */
    override fun invoke(value: Boolean) {
        saveAppearance(scope, saving, error, SaveGlassAction(context, value))
    }
}
