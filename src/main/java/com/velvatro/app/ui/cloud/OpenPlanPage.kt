/*
 * Click handler that opens the plan web page through the UriHandler. When no browser can take it,
 * it writes a notice into status instead.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class OpenPlanPage(
    private val uriHandler: UriHandler,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            uriHandler.openUri("https://203.0.113.10:1457/website/index.html#plan")
        } catch (e: Exception) {
            status.value = "未找到可打开网页的浏览器"
        }
    }
}
