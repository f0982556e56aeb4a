package com.velvatro.app.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import android.net.Uri

internal class PickFilesClick(
    private val pickFiles: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        pickFiles.launch(arrayOf("*/*"))
    }
}
