/*
 * Serves a WebView's pages from the app's bundled assets on the appassets.androidplatform.net host
 * and limits what other hosts may load. Navigation stays on that host. Requests to it are mapped
 * onto an asset path, checked, typed by extension and streamed from the asset manager. Other hosts
 * get a 403 reply unless the request is a non-script HTTPS subresource. basePath decides whether
 * non-"/assets/" paths resolve under "planner/".
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.net.URLConnection

internal class AssetWebViewClient(
  private val context: Context,
  private val basePath: String
) : WebViewClient() {
  /**
   * Returning true cancels the navigation, so top-level pages only move within the asset host.
   */
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
    request.url.host != "appassets.androidplatform.net"

  override fun shouldInterceptRequest(
    view: WebView,
    request: WebResourceRequest
  ): WebResourceResponse? {
    val url = request.url
    if (url.host != "appassets.androidplatform.net") {
      // Other hosts may only serve HTTPS subresources that are not scripts or
      // pages; everything else from them is blocked.
      if (!request.isForMainFrame &&
        url.scheme == "https" &&
        !Regex("""\.(js|mjs|html?)(\?|$)""", RegexOption.IGNORE_CASE).containsMatchIn(url.toString())
      ) return null
      // Reached for main-frame loads, non-HTTPS schemes, and any URL containing .js, .mjs, .htm or
      // .html followed by a query or the end of the URL.
      return WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Forbidden",
        emptyMap(),
        ByteArrayInputStream("Blocked".toByteArray())
      )
    }
    // A null path becomes empty, which starts with neither prefix.
    val requestPath = url.path.orEmpty()
    // Planner pages resolve their non-"/assets/" requests under "planner/".
    val plannerRelative = basePath.startsWith("planner/") && !requestPath.startsWith("/assets/")
    // With basePath "planner/index.html", "/app.js" becomes "planner/app.js" while "/assets/x.css"
    // becomes "x.css".
    val resolved = if (plannerRelative) {
      "planner/" + requestPath.removePrefix("/")
    } else {
      url.path?.removePrefix("/assets/") ?: return null
    }
    // Any path containing ".." is turned away before it reaches the asset manager.
    if (resolved.contains("..")) return null
    // Outside planner pages, only "/assets/" paths are served.
    if (!requestPath.startsWith("/assets/") && !plannerRelative) return null
    return try {
      // Scripts, JSON and CSS are typed explicitly. Other names fall back to URLConnection's
      // guess, then to a generic binary type.
      val mime = when {
        resolved.endsWith(".js") || resolved.endsWith(".mjs") -> "text/javascript"
        resolved.endsWith(".json") -> "application/json"
        resolved.endsWith(".css") -> "text/css"
        else -> URLConnection.guessContentTypeFromName(resolved) ?: "application/octet-stream"
      }
      WebResourceResponse(mime, "UTF-8", context.assets.open(resolved))
    } catch (_: Exception) {
      // Any failure while choosing the type or opening the asset, such as a missing file, becomes
      // a 404 text reply.
      WebResourceResponse(
        "text/plain",
        "UTF-8",
        404,
        "Not found",
        emptyMap(),
        ByteArrayInputStream("Not found".toByteArray())
      )
    }
  }
}
