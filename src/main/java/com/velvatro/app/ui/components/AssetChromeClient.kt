/*
 * Routes a WebView's file-chooser requests to native pickers and keeps the page's callback in
 * shared state. A planner page asking for image capture gets the note camera activity. Every other
 * request opens the document picker with the page's MIME types.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.velvatro.app.ui.notes.NoteCameraActivity

internal class AssetChromeClient(
  private val context: Context,
  private val basePath: String,
  private val chooser: MutableState<ValueCallback<Array<Uri>>?>,
  private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  private val camera: ManagedActivityResultLauncher<Intent, ActivityResult>
) : WebChromeClient() {
  override fun onShowFileChooser(
    webView: WebView,
    filePathCallback: ValueCallback<Array<Uri>>,
    fileChooserParams: FileChooserParams
  ): Boolean {
    // Any earlier callback still waiting is answered with null before being replaced.
    chooser.value?.onReceiveValue(null)
    chooser.value = filePathCallback
    if (basePath.startsWith("planner/") &&
      fileChooserParams.isCaptureEnabled &&
      fileChooserParams.acceptTypes.any { it.startsWith("image/") }
    ) {
      camera.launch(Intent(context, NoteCameraActivity::class.java))
      return true
    }
    picker.launch(
      fileChooserParams.acceptTypes
        .filter { it.isNotBlank() && !it.startsWith(".") }
        .ifEmpty { listOf("*/*") }
        .toTypedArray()
    )
    return true
  }
}
