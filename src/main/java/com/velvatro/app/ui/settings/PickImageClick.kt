package com.velvatro.app.ui.settings

import androidx.activity.compose.ManagedActivityResultLauncher

class PickImageClick(
    private val picker: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
) : () -> Unit {
    override fun invoke() {
        picker.launch(arrayOf("image/*"))
    }
}
