/*
 * Receives calls from WebView JavaScript and forwards each one to a single dispatch callback as an
 * event name plus a string payload.
 */
package com.velvatro.app.ui.chat

import android.webkit.JavascriptInterface

class FormulaBridge(private val dispatch: (String, String) -> Unit) {
    @JavascriptInterface
    fun ready() = dispatch("ready", "")

    @JavascriptInterface
    fun height(value: Int) = dispatch("height", value.toString())

    @JavascriptInterface
    fun selection(value: String) = dispatch("selection", value.take(20_000))

    @JavascriptInterface
    fun insert(value: String) = dispatch("insert", value.take(20_000))

    @JavascriptInterface
    fun close() = dispatch("close", "")
}
