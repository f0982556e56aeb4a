package com.velvatro.app.ui.community

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private data class PickFileAction(private val picker: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() = picker.launch("*/*")
}
