/*
 * Answers a page's asynchronous bridge call: the page's window.classnoteHandleResult(id, value,
 * error, status) receives the request id with either the JSON value or the error text and status.
 * Nothing is sent once the screen is gone.
 */
package com.velvatro.app.ui.components

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun result(
    alive: MutableState<Boolean>, web: MutableState<WebView?>, id: String,
    value: JSONObject? = null, error: String? = null, status: Int = 0
) {
    if (!alive.value) return
    val answer = error?.let { "null, ${JSONObject.quote(it)}" } ?: "${value ?: JSONObject()}, null"
    web.value?.evaluateJavascript("window.classnoteHandleResult?.(${JSONObject.quote(id)}, $answer, $status)", null)
}

internal object EmbeddedWeb {
    fun result(
        alive: MutableState<Boolean>, web: MutableState<WebView?>, id: String,
        value: JSONObject? = null, error: String? = null, status: Int = 0
    ) = com.velvatro.app.ui.components.result(alive, web, id, value, error, status)
}
