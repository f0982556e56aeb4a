/*
 * Answers every request id with the same fixed failure message through result and never fetches
 * anything.
 */
package com.velvatro.app.ui.components

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal fun bridgeRequestRejected(id: String, alive: MutableState<Boolean>, web: MutableState<WebView?>) = result(alive, web, id, null, "请求地址不支持或资料过大，请分批导入")
