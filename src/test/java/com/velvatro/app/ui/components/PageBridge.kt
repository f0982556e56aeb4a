package com.velvatro.app.ui.components

import com.velvatro.app.waitOnMain
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/** Test side of EmbeddedWeb: finds the shown page and calls its ClassNoteNative object as the page's script would. */
internal class PageBridge(private val compose: ComposeTestRule, private val activity: () -> Activity) {
    private fun webViews(view: View): List<WebView> =
        if (view is WebView) listOf(view) else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(group.getChildAt(it)) } }.orEmpty()

    /** The WebView showing [page] (a path under assets/), once it is there. */
    fun web(page: String): WebView {
        var found: WebView? = null
        compose.waitOnMain {
            found = webViews(activity().window.decorView).lastOrNull { shadowOf(it).lastLoadedUrl?.endsWith("/assets/$page") == true }
            found != null
        }
        return found!!
    }

    fun call(web: WebView, method: String, vararg args: Any): Any? {
        val native = shadowOf(web).getJavascriptInterface("ClassNoteNative")
        val target = native.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        target.isAccessible = true
        return compose.runOnIdle { target.invoke(native, *args) }
    }

    /** The page's reply callback for request [id], once it came: `"<id>", value, error, status`. */
    fun reply(web: WebView, id: String): String {
        val prefix = "window.classnoteHandleResult?.(\"$id\", "
        compose.waitOnMain { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith(prefix) }
        return shadowOf(web).lastEvaluatedJavascript.removePrefix(prefix)
    }
}
