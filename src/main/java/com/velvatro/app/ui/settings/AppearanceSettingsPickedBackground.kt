/*
 * Suspend callback that stores a picked photo's URI as the background while keeping the current
 * background's other settings.
 */
package com.velvatro.app.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.State

import com.velvatro.app.ui.theme.BackgroundSpec
import com.velvatro.app.ui.theme.UiPrefs

/** Saves the picked photo as the background. */
internal class AppearanceSettingsPickedBackground(
    private val context: Context,
    private val uri: Uri,
    private val currentBg: State<BackgroundSpec>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Only mode and imageUri change; copy carries every other field of the current spec over
        // unchanged.
        val spec = currentBg.value.copy(mode = "photo", imageUri = uri.toString())
        UiPrefs.saveBackground(context, spec)
    }
}
