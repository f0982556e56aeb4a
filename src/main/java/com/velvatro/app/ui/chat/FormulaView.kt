package com.velvatro.app.ui.chat

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import java.net.URLConnection

/**
 * Hosts a WebView that loads a bundled formula page, either the editor (index.html) or the
 * renderer (render.html), and hands events that the page sends through the FormulaNative bridge
 * back to the callbacks.
 */
@Composable
fun FormulaView(
    modifier: Modifier = Modifier, text: String = "", editor: Boolean = false,
    onHeight: (Int) -> Unit = {}, onSelection: (String) -> Unit = {}, onInsert: (String) -> Unit = {}, onClose: () -> Unit = {},
) {
    val context = LocalContext.current
    // Holds the WebView made in the factory so the effects below can reach it.
    val webViewHolder = remember { mutableStateOf<WebView?>(null) }
    // Becomes true only on the page's "ready" event, since setFormulaText does not exist in the
    // page before then.
    val ready = remember { mutableStateOf(false) }
    // The factory runs once, so this text and the callbacks on the next line are read through
    // updated state to see values from later recompositions.
    val latestText = rememberUpdatedState(text)
    val latestHeight = rememberUpdatedState(onHeight); val latestSelection = rememberUpdatedState(onSelection); val latestInsert = rememberUpdatedState(onInsert); val latestClose = rememberUpdatedState(onClose)
    AndroidView(factory = { views ->
        WebView(views).apply { webViewHolder.value = this; setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // File access, content access and DOM storage are off, so assets reach the page only
            // through the request interception below.
            settings.javaScriptEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.domStorageEnabled = false; settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Bridge calls do not arrive on the UI thread, so post moves handling onto it before
            // state or evaluateJavascript is touched.
            isVerticalScrollBarEnabled = editor; isHorizontalScrollBarEnabled = false; addJavascriptInterface(FormulaBridge { event, value -> post {
                // Height is clamped to 24..200000, and a non-numeric value falls back to 80: "5"
                // gives 24 and "abc" gives 80. JSONObject.quote turns the text into a JavaScript
                // string literal.
                when (event) { "ready" -> { ready.value = true; evaluateJavascript("window.setFormulaText?.(${JSONObject.quote(latestText.value)})", null) }; "height" -> latestHeight.value(value.toIntOrNull()?.coerceIn(24, 200_000) ?: 80); "selection" -> latestSelection.value(value); "insert" -> latestInsert.value(value); "close" -> latestClose.value() }
            } }, "FormulaNative")
            // Only bundled formula assets are served; every other request is blocked.
            webViewClient = object : WebViewClient() { override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse { val path = request.url.path?.removePrefix("/assets/").orEmpty(); return if (request.url.host == "appassets.androidplatform.net" && path.startsWith("formula/") && !path.contains("..")) try { WebResourceResponse(if (path.endsWith(".js")) "text/javascript" else URLConnection.guessContentTypeFromName(path) ?: "text/plain", "UTF-8", context.assets.open(path)) } catch (e: Exception) { WebResourceResponse("text/plain", "UTF-8", 404, "Not found", emptyMap(), java.io.ByteArrayInputStream("Not found".toByteArray())) } else WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), java.io.ByteArrayInputStream("Blocked".toByteArray())) } ; override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true }
            // The host and the path match what shouldInterceptRequest accepts.
            loadUrl("https://appassets.androidplatform.net/assets/formula/${if (editor) "index" else "render"}.html")
        }
    }, modifier = modifier)
    // In editor mode this is skipped, so the editor gets its text only at "ready".
    LaunchedEffect(text, ready.value) { if (ready.value && !editor) webViewHolder.value?.evaluateJavascript("window.setFormulaText?.(${JSONObject.quote(text)})", null) }
    // Clears the holder on dispose, so the effect above no longer finds a WebView.
    DisposableEffect(Unit) { onDispose { webViewHolder.value?.apply { stopLoading(); removeJavascriptInterface("FormulaNative"); destroy() }; webViewHolder.value = null } }
}
