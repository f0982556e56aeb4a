/*
 * Starts a file import by marking the mode as file, then opens the system document picker.
 */
package com.velvatro.app.ui.importer

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickFileAction(
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val mode: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setMode(mode, "file")
        picker.launch(arrayOf("*/*"))
    }
}
