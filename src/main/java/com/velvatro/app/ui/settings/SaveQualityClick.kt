/*
 * Turns a quality choice into a plain click callback. Each click builds a SaveQualityAction and
 * passes it to saveAppearance along with the shared saving and error state.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import com.velvatro.app.ui.theme.UiQuality

class SaveQualityClick(
    private val context: Context,
    private val choice: UiQuality,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit = saveAppearance(scope, saving, error, SaveQualityAction(context, choice))
}
