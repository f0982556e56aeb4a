/*
 * Suspend lambda object that writes one glass on/off value through UiPrefs.saveGlass.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import com.velvatro.app.ui.theme.UiPrefs

class SaveGlassAction(
    private val context: Context,
    private val value: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        UiPrefs.saveGlass(context, value)
    }
}
