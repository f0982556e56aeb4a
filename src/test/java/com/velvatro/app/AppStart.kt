/*
 * The README's start command: runs the app in its host (Robolectric) against the stand-in server, the
 * way a device would start it: MainActivity through ClassNoteApp. It prints the text of the screen it
 * shows and writes a PNG of it. Not a test of its own (the name is outside surefire's test patterns):
 *   -Dstart.user=NAME -Dstart.password=PASS   sign in first, through the login page's bridge call
 *   -Dstart.route=ROUTE                        then open a route, through the planner page's plannerNavigate
 *   -Dstart.png=FILE                           where the PNG goes (default target/start.png)
 * Pages in an EmbeddedWeb are not drawn by the host (it has no web engine): their text is printed from
 * the page file, and the PNG shows the native part of the screen.
 */
package com.velvatro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.ClassNoteServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        ClassNoteServer.forTests()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()
        System.getProperty("start.user")?.let { user ->
            bridge(activity.window.decorView, "login")
                .invoke(webBridge(activity.window.decorView), "start", user, System.getProperty("start.password").orEmpty(), true)
            settleUntilChanged(activity.window.decorView)
        }
        System.getProperty("start.route")?.let { route ->
            bridge(activity.window.decorView, "plannerNavigate").invoke(webBridge(activity.window.decorView), route)
            settleUntilChanged(activity.window.decorView)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Drawing ran the last layout pass, so the text comes from the frame the PNG shows.
        println("----- screen -----")
        println(screenText(activity.window.decorView))
        val png = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("----- PNG: $png -----")
    }
}

/** Lets coroutines on other threads (network, database) finish and the main looper run what they post. */
internal fun settle(rounds: Int = 20) {
    repeat(rounds) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(100)
    }
    ShadowLooper.idleMainLooper()
}

/** Settles until the screen under [root] shows other text than before (a loaded machine may take a while), at most 30 s. */
internal fun settleUntilChanged(root: View) {
    val before = screenText(root)
    repeat(300) { if (screenText(root) != before) return settle(); ShadowLooper.idleMainLooper(); Thread.sleep(100) }
}

/** The text the screen shows: Compose semantics text, and for each web page its URL and visible text. */
internal fun screenText(root: View): String {
    val lines = mutableListOf<String>()
    fun node(n: SemanticsNode) {
        if (n.boundsInWindow.isEmpty) return // off the window, as a closed drawer: not in the picture
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
        n.children.forEach(::node)
    }
    fun walk(v: View) {
        if (v is ViewRootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is WebView) {
            val url = shadowOf(v).lastLoadedUrl.orEmpty()
            lines += "[page $url]"
            val asset = url.substringAfter("/assets/", "")
            if (asset.isNotEmpty()) lines += pageText(v.context.assets.open(asset).bufferedReader().readText())
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return lines.filter { it.isNotBlank() }.joinToString("\n")
}

/** The visible text of an HTML page: no scripts, styles or tags. */
internal fun pageText(html: String): String = html
    .replace(Regex("(?s)<(script|style)[^>]*>.*?</\\1>"), " ")
    .replace(Regex("<[^>]+>"), "\n")
    .lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

/** The object a page reaches as `ClassNoteNative` in the first web view under [root]. */
internal fun webBridge(root: View): Any = shadowOf(findWeb(root)).getJavascriptInterface("ClassNoteNative")

internal fun bridge(root: View, name: String) = webBridge(root).javaClass.methods.first { it.name == name }

internal fun findWeb(v: View): WebView {
    if (v is WebView) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return findWeb(v.getChildAt(i)) }
    throw NoSuchElementException("no web view on screen")
}
