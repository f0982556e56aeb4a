/*
 * Wraps a MutableState<File?> as a (File) -> Unit callback that stores the given file into the
 * caller's observed state.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File

private class CameraFileSetter(
    pendingCameraFileState: MutableState<File?>
) : (File) -> Unit {
    private var pendingCameraFile by pendingCameraFileState
    override fun invoke(f: File) {
        pendingCameraFile = f
    }
}
