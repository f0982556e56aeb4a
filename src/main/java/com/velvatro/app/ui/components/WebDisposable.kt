/*
 * Tears down a WebView screen's resources when its Compose effect is disposed. It marks the screen
 * as no longer alive and deletes temporary photo and download files. It also cancels any open file
 * chooser, then stops and destroys the WebView and drops the reference.
 */
package com.velvatro.app.ui.components

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal class WebDisposable(
  private val alive: MutableState<Boolean>,
  private var web: MutableState<WebView?>,
  private var chooser: MutableState<ValueCallback<Array<Uri>>?>,
  private val photoTemps: MutableList<File>,
  private val downloads: ConcurrentHashMap<String, Pair<File, String>>,
  private var pendingDownload: MutableState<Pair<File, String>?>
) : DisposableEffectResult {
  override fun dispose() {
    // Cleared first so actions that check alive, as ExportCalendarAction does, stop acting.
    alive.value = false
    photoTemps.forEach { it.delete() }
    photoTemps.clear()
    // A pending chooser is answered with null so the page is not left waiting.
    chooser.value?.onReceiveValue(null)
    chooser.value = null
    downloads.values.forEach { (file, _) -> file.delete() }
    downloads.clear()
    pendingDownload.value?.first?.delete()
    pendingDownload.value = null
    web.value?.apply {
      stopLoading()
      removeJavascriptInterface("ClassNoteNative")
      loadUrl("about:blank")
      destroy()
    }
    web.value = null
  }
}
