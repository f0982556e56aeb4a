/*
 * Opens the file picker with a single wildcard MIME type, so any file can be chosen.
 */
package com.velvatro.app.ui.importer

internal class OpenFilePickerAction(
    private val picker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
) : () -> Unit {

    override fun invoke() {
        picker.launch(arrayOf("*/*"))
    }
}
