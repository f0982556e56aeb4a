/*
 * Suspend action that saves a preset background by copying the current BackgroundSpec, so fields
 * such as dim carry over.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import androidx.compose.runtime.State
import com.velvatro.app.ui.theme.BackgroundSpec
import com.velvatro.app.ui.theme.UiPrefs

class SaveBackgroundAction(
    private val context: Context,
    private val id: String,
    private val currentBg: State<BackgroundSpec>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Sets mode to preset and clears imageUri, so a photo picked earlier no longer applies.
        UiPrefs.saveBackground(context, backgroundValue(currentBg).copy(mode = "preset", presetId = id, imageUri = null))
    }
}
