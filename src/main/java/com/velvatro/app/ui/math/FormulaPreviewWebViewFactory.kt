/*
 * Builds a formula-preview WebView with JavaScript and DOM storage off, a transparent background
 * and a plain WebViewClient.
 */
package com.velvatro.app.ui.math

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient

internal val FormulaPreviewWebViewFactory = { ctx: Context ->
    WebView(ctx).apply {
        settings.javaScriptEnabled = false
        settings.domStorageEnabled = false
        setBackgroundColor(Color.TRANSPARENT)
        webViewClient = WebViewClient()
    }
}
