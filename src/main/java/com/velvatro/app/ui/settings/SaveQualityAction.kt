/*
 * Suspend lambda object that saves one UiQuality choice through UiPrefs.saveQuality, with the
 * context and choice fixed when it is built.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import com.velvatro.app.ui.theme.UiPrefs
import com.velvatro.app.ui.theme.UiQuality

class SaveQualityAction(
    private val context: Context,
    private val choice: UiQuality,
) : suspend () -> Unit {
    override suspend fun invoke() {
        UiPrefs.saveQuality(context, choice)
    }
}
