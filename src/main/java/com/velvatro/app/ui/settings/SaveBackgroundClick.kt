/*
 * Click callback for one preset background. It pairs the preset id with the current background
 * state and routes the save through saveAppearance.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import androidx.compose.runtime.State
import com.velvatro.app.ui.theme.BackgroundSpec

class SaveBackgroundClick(
    private val context: Context,
    private val id: String,
    private val currentBg: State<BackgroundSpec>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * currentBg is passed as State and read inside the action, so the save uses the background
     * value from save time, not from when this click object was built.
     */
    override fun invoke(): Unit = saveAppearance(scope, saving, error, SaveBackgroundAction(context, id, currentBg))
}
