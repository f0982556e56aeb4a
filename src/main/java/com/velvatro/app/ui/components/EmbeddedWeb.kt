/*
 * Hosts a page from the app's assets in a full-screen WebView and exposes a JavaScript object,
 * ClassNoteNative, that the page calls for offline storage, API requests, file picking, chunked
 * downloads, calendar export, login and navigation. The page path decides which calls are
 * honoured: planner/, exams/, knowledge/, login/index.html and recover.html each open different
 * subsets. Activity-result launchers are registered first. Bridge calls leave pending state (a
 * chooser callback, a pending download, calendar text or a permission flag), and the matching
 * launcher callback consumes and clears it. A shared alive flag and WebView reference let
 * asynchronous helpers skip work once the screen is gone, and disposal deletes temporary files and
 * answers any outstanding chooser.
 */
package com.velvatro.app.ui.components

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.planner.PlannerIncoming
import com.velvatro.app.planner.PlannerOfflineStore
import com.velvatro.app.ui.theme.PlannerAppearance
import com.velvatro.app.ui.theme.LocalLiquidGlass
import com.velvatro.app.ui.theme.currentUiQuality
import com.velvatro.app.util.PrivateFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun EmbeddedWeb(
    path: String,
    onClose: () -> Unit,
    onLoggedIn: (() -> Unit)? = null,
    onRegister: (() -> Unit)? = null,
    onPlannerNavigate: ((String) -> Unit)? = null,
    onRecover: (() -> Unit)? = null,
    onAccountInvalidated: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { CloudSession(context) }
    // Token read once, at first composition. Storage, calendar and request helpers compare it with
    // session.token at call time, so work started after the token changes is refused or handed the
    // old value.
    val capturedToken = remember { session.token }
    val quality = currentUiQuality()
    val liquidGlass = LocalLiquidGlass.current
    // Darkness is judged only by the background's red channel. A background with red 0.1 counts as
    // dark, and one with red 0.3 counts as light whatever its other channels are.
    val dark = MaterialTheme.colorScheme.background.red < 0.2f
    // Produces, for example, {"glass":true,"quality":"<enum name lowercased>","dark":false}.
    // Because it is a delegated State, the bridge's appearance() reads the newest value on every
    // call rather than the value from first composition.
    val appearanceJson by rememberUpdatedState(
        JSONObject()
            .put("glass", liquidGlass)
            .put("quality", quality.name.lowercase())
            .put("dark", dark)
            .toString()
    )
    // The bridge and the BackHandler are created once, so callbacks go through these State holders
    // to reach the latest lambdas passed by the caller.
    val onCloseState = rememberUpdatedState(onClose)
    val onLoggedInState = rememberUpdatedState(onLoggedIn)
    val onRegisterState = rememberUpdatedState(onRegister)
    val onAccountInvalidatedState = rememberUpdatedState(onAccountInvalidated)
    val onPlannerNavigateState = rememberUpdatedState(onPlannerNavigate)
    val onRecoverState = rememberUpdatedState(onRecover)
    // Becomes false only in the final dispose. The asynchronous bridge helpers receive it so they
    // can tell whether the screen still exists.
    val alive = remember { mutableStateOf(true) }
    val web = remember { mutableStateOf<WebView?>(null) }
    // Set through the callback given to bridgeSyncCalendar. The permission result is acted on only
    // while this flag is set, and the result clears it first so a repeated result is ignored.
    var calendarPending by remember { mutableStateOf(false) }
    val calendarPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val wasPending = calendarPending
        calendarPending = false
        // All requested permissions must be granted. For example, grants of {read=true,
        // write=false} return without doing anything, and so does any result arriving after the
        // session token has changed.
        if (!wasPending || session.token != capturedToken || !grants.values.all { it }) return@rememberLauncherForActivityResult
        scope.launch { calendarPermissionGranted(context) }
    }
    // Holds the iCalendar text between launching calendarSaver and its result. It is cleared
    // before the uri is checked, so a cancelled save drops the text.
    val calendarExport = remember { mutableStateOf<String?>(null) }
    val calendarSaver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/calendar"),
    ) { uri ->
        val value = calendarExport.value
        calendarExport.value = null
        if (uri == null || value == null) return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.IO) { saveCalendar(context, uri, value) }
    }
    val chooser = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val photoTemps = remember { mutableListOf<File>() }
    // Reads a file path from the "extra_photo_path" extra, copies that file into a cache temp file
    // and answers the pending chooser with a FileProvider content URI. Any failure inside
    // runCatching, including the require, yields null, which answers the chooser with no
    // selection.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val source = result.data?.getStringExtra("extra_photo_path")
        val uri = if (result.resultCode == Activity.RESULT_OK && source != null) runCatching {
            // Both sides are canonicalised. A path such as filesDir/note_photos/../x.jpg resolves
            // to filesDir and fails, and a file in a subfolder of note_photos fails because its
            // parent is not the root.
            val original = File(source)
            val privateRoot = File(context.filesDir, "note_photos").canonicalFile
            // Only photos stored directly in the private photo directory are handed out.
            require(original.canonicalFile.parentFile == privateRoot)
            val directory = File(context.cacheDir, "note_photos").also { it.mkdirs() }
            // Each copy is recorded in photoTemps so the final dispose can delete it.
            val temp = File.createTempFile("planner-photo-", ".jpg", directory)
            temp.writeBytes(PrivateFiles.read(original))
            photoTemps += temp
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", temp)
        }.getOrNull() else null
        // The chooser is answered exactly once, with a one-element array or null, and then
        // forgotten so a later result cannot answer it again.
        chooser.value?.onReceiveValue(uri?.let { arrayOf(it) })
        chooser.value = null
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        chooser.value?.onReceiveValue(uri?.let { arrayOf(it) })
        chooser.value = null
    }
    val pendingDownload = remember { mutableStateOf<Pair<File, String>?>(null) }
    // Maps the page's download id to its temp file and sanitised name. It is concurrent because
    // bridge methods run on the WebView's JavaScript thread while disposal runs on the main
    // thread.
    val downloads = remember { ConcurrentHashMap<String, Pair<File, String>>() }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val download = pendingDownload.value
        pendingDownload.value = null
        if (download == null) return@rememberLauncherForActivityResult
        // Cancelling the save dialog (null uri) deletes the temp zip. Otherwise the copy runs on
        // the IO dispatcher.
        if (uri == null) download.first.delete() else scope.launch(Dispatchers.IO) {
            saveDownload(context, uri, download)
        }
    }
    // Planner pages are treated as preview-only. Back closes the screen instead of walking
    // history.
    val previewOnly = path.startsWith("planner/")
    // Remembered once with no key, so every method uses the path, session and token captured at
    // first composition.
    val bridge = remember {
        object {
            @JavascriptInterface
            fun offlineRead(key: String) = if (
                (path.startsWith("planner/") || path.startsWith("exams/")) && session.token == capturedToken
            ) PlannerOfflineStore.read(context, key) else ""
            @JavascriptInterface
            fun offlineWrite(key: String, raw: String) = (path.startsWith("planner/") || path.startsWith("exams/"))
                && session.token == capturedToken && PlannerOfflineStore.write(context, key, raw)
            @JavascriptInterface
            fun appearance() = appearanceJson
            @JavascriptInterface
            fun close() { scope.launch(Dispatchers.Main) { bridgeClose(onCloseState) } }
            @JavascriptInterface
            fun register() {
                scope.launch(Dispatchers.Main) { bridgeRegister(onRegisterState) }
            }
            @JavascriptInterface
            fun openExternal(value: String) {
                val uri = Uri.parse(value)
                // Planner and exam pages may open http or https, and every other page only https.
                // For example, an http address sent from a knowledge/ page is dropped.
                val allowedSchemes = if (path.startsWith("planner/") || path.startsWith("exams/")) listOf("https", "http") else listOf("https")
                // Also rejects values over 2000 characters, URIs without a host, and URIs with
                // user info such as user@host.
                if (value.length > 2000 || uri.scheme !in allowedSchemes || uri.host.isNullOrBlank() || uri.userInfo != null) return
                scope.launch(Dispatchers.Main) { bridgeOpenExternal(alive, context, uri) }
            }
            @JavascriptInterface
            fun recover() {
                // Only the login page may start recovery.
                if (path != "login/index.html") return
                scope.launch(Dispatchers.Main) { bridgeRecover(onRecoverState.value, alive) }
            }
            @JavascriptInterface
            fun plannerNavigate(destination: String) {
                // Navigation is accepted only from planner pages, and only to one of these fixed
                // destinations.
                if (!path.startsWith("planner/") || destination !in listOf(
                        "import", "knowledge", "vocabulary-flashcards", "vocabulary", "vocabulary-wordbook", "ai-chat", "paper-study", "review", "math-lab", "all-notes", "campus-run", "app-update", "settings/reminders", "admin", "exams", "home", "courses", "account", "class-circle",
                    )
                ) return
                scope.launch(Dispatchers.Main) { bridgePlannerNavigate(onPlannerNavigateState.value, destination, alive) }
            }
            @JavascriptInterface
            fun setPlannerTheme(value: String) {
                // Only the three listed theme values are stored. Anything else is silently
                // ignored.
                if (path.startsWith("planner/") && value in listOf("system", "light", "dark")) PlannerAppearance.set(context, value)
            }
            @JavascriptInterface
            fun endSession() {
                if (!path.startsWith("planner/")) return
                scope.launch { bridgeEndSession(session, capturedToken, context, onAccountInvalidatedState) }
            }
            @JavascriptInterface
            fun syncPlannerCloud(id: String, resolution: String) {
                // The id is capped at 100 characters, and the resolution must be empty, "local" or
                // "cloud".
                if (
                    !path.startsWith("planner/") ||
                    id.length > 100 ||
                    resolution !in listOf("", "local", "cloud")
                ) return
                scope.launch {
                    bridgeSyncPlannerCloud(session, capturedToken, context, resolution, id, alive, web)
                }
            }
            @JavascriptInterface
            fun takePlannerImport() = if (path.startsWith("planner/")) PlannerIncoming.take() else ""
            @JavascriptInterface
            fun syncCalendar() {
                if (!path.startsWith("planner/")) return
                scope.launch(Dispatchers.Main) {
                    bridgeSyncCalendar(session, capturedToken, calendarPermission, alive) {
                        calendarPending = it
                    }
                }
            }
            @JavascriptInterface
            fun exportCalendar(value: String, share: Boolean) {
                // Accepts at most 8,000,000 characters of text that begins with the iCalendar
                // header. Anything else is ignored without a reply.
                if (!path.startsWith("planner/") || value.length > 8_000_000 || !value.startsWith("BEGIN:VCALENDAR")) return
                scope.launch(Dispatchers.Main) {
                    bridgeExportCalendar(session, capturedToken, share, value, calendarSaver, alive, calendarExport, context)
                }
            }
            @JavascriptInterface
            fun beginDownload(id: String, name: String): Boolean {
                // Ids must be 1–80 letters, digits or hyphens. At most two downloads may be open
                // at once, and none can start after disposal. A false result tells the page not to
                // send chunks.
                if (!alive.value || !id.matches(Regex("[a-zA-Z0-9-]{1,80}")) || downloads.size >= 2) return false
                return runCatching {
                    val file = File.createTempFile("paper-export-", ".zip", context.cacheDir)
                    // Every character outside letters, digits, underscore, dot, hyphen and the
                    // listed ideograph range becomes an underscore, and the result is cut to 120
                    // characters. For example, "my report?.zip" becomes "my_report_.zip".
                    val safe = name.replace(Regex("[^a-zA-Z0-9_.\\-\\u4e00-\\u9fff]"), "_").take(120)
                    downloads[id] = file to safe
                    true
                }.getOrDefault(false)
            }
            @JavascriptInterface
            fun writeDownload(id: String, value: String): Boolean {
                val target = downloads[id] ?: return false
                // Chunks are limited to 100,000 Base64 characters, about 75,000 bytes. The size
                // check runs before appending, so a file at exactly 512 MiB still accepts one more
                // chunk. Malformed Base64 throws inside runCatching and returns false.
                if (value.length > 100_000 || target.first.length() > 512L * 1024L * 1024L) return false
                return runCatching { target.first.appendBytes(Base64.decode(value, Base64.DEFAULT)); true }
                    .getOrDefault(false)
            }
            @JavascriptInterface
            fun cancelDownload(id: String) {
                // Removing the entry also makes later writeDownload calls for this id return
                // false.
                downloads.remove(id)?.first?.delete()
            }
            @JavascriptInterface
            fun finishDownload(id: String) {
                // The entry is removed before saving, so no further chunks can be appended to a
                // file being handed to the save dialog.
                val target = downloads.remove(id) ?: return
                scope.launch(Dispatchers.Main) { bridgeFinishDownload(target, saver, alive, pendingDownload) }
            }
            @JavascriptInterface
            fun login(id: String, username: String, password: String, remember: Boolean) {
                // Login works only on screens that were given an onLoggedIn callback. Usernames
                // are capped at 254 characters and passwords at 1024.
                if (onLoggedIn == null || username.length > 254 || password.length > 1024) return
                scope.launch { bridgeLogin(username, password, remember, context, session, id, alive, web, onLoggedInState) }
            }
            @JavascriptInterface
            fun request(id: String, route: String, method: String, raw: String) {
                // The query string is stripped only for the checks that use normalizedEndpoint.
                // The AI and shared checks match the full route, so "/api/ai/chat/jobs?x=1" does
                // not count as an AI path.
                val normalizedEndpoint = route.substringBefore('?')
                // Knowledge routes are allowed from any page, with an optional admin/ segment and
                // one trailing id segment.
                val knowledgePath = Regex("/api/(admin/)?knowledge/(catalog|cards|quality|export|progress|review|media|widget|import/preview|import/commit)(/[a-zA-Z0-9_-]+)?").matches(normalizedEndpoint)
                // AI chat jobs can be created with POST and polled with GET by a 16-hex-character
                // id, only from knowledge/ or exams/ pages.
                val aiPath = (path.startsWith("knowledge/") || path.startsWith("exams/")) && (
                    route == "/api/ai/chat/jobs" && method == "POST" ||
                        Regex("/api/ai/chat/jobs/[a-f0-9]{16}").matches(route) && method == "GET"
                    )
                // Planner pages may reach these fixed endpoints, plus the patterned ones below,
                // with any of the permitted methods.
                val planner = path.startsWith("planner/") && (
                    normalizedEndpoint in listOf(
                        "/api/auth/password",
                        "/api/me/planner",
                        "/api/me/planner/actions",
                        "/api/me/planner/import-preview",
                        "/api/me/website",
                        "/api/me/study-workspace",
                        "/api/me/schedule",
                        "/api/me/parse-schedule",
                        "/api/me/academic-class",
                        "/api/schools/timetables",
                        "/api/app/update",
                        "/api/notices",
                        "/api/review/overview",
                    ) ||
                        Regex("/api/me/(website/notes|study-workspace/tasks)/[A-Za-z0-9_-]{1,150}").matches(normalizedEndpoint) ||
                        Regex("/api/schools/timetables/[a-f0-9]{64}").matches(normalizedEndpoint) ||
                        Regex("/api/notices/[A-Za-z0-9_-]{1,150}/read").matches(normalizedEndpoint) ||
                        Regex("/api/me/study-workspace/focus/(start|pause|resume|finish)").matches(normalizedEndpoint) ||
                        normalizedEndpoint in listOf("/api/class-circle/people", "/api/class-circle/messages") ||
                        Regex("/api/class-circle/rooms/[A-Za-z0-9_-]{1,150}/messages").matches(normalizedEndpoint)
                    )
                // Password reset is allowed only as a POST from recover.html.
                val phoneRecovery = path == "recover.html" && method == "POST" && normalizedEndpoint in listOf(
                    "/api/auth/password-reset/start",
                    "/api/auth/password-reset/verify",
                )
                val sharedPath = Regex("/api/papergame/(identity|model|papers|tasks|state)(/[a-zA-Z0-9_.%-]+)?").matches(route) ||
                    Regex("/api/review/(overview|decks|sessions|answer|finish)(/[a-zA-Z0-9_-]+)?").matches(route)
                // A route that matches none of the allow-lists is answered asynchronously through
                // bridgeRequestRejected, keyed by the page's request id.
                if (!phoneRecovery && !planner && !aiPath && !knowledgePath && !sharedPath) {
                    scope.launch { bridgeRequestRejected(id, alive, web) }
                    return
                }
                // The body limit depends on which list matched, checked in order. For example, a
                // 7,000,000-character planner body passes, while the same size on a paper-game
                // route exceeds the 6,000,000 default.
                val maxBody = if (knowledgePath) 18_000_000 else if (planner) 9_000_000 else 6_000_000
                if (
                    route.length > 3000 ||
                    route.contains('#') ||
                    method !in listOf("GET", "POST", "PUT", "DELETE") ||
                    raw.length > maxBody
                ) {
                    scope.launch { bridgeRequestRejected(id, alive, web) }
                    return
                }
                scope.launch {
                    bridgeRequest(phoneRecovery, capturedToken, session, route, method, raw, normalizedEndpoint, context, planner, id, alive, web)
                }
            }
        }
    }
    BackHandler {
        val view = web.value
        // Lets the page handle Back first. evaluateJavascript returns the JSON-encoded result, so
        // only a literal "true" counts as handled. A missing handler yields a value other than
        // "true" and falls through to native handling.
        if (view == null) onCloseState.value() else view.evaluateJavascript(
            "window.classnoteHandleBack?.() === true",
        ) { result ->
            if (alive.value && result != "true") {
                // The closure runs later, so alive is checked to avoid acting after disposal.
                if (previewOnly || !view.canGoBack()) onCloseState.value()
                else view.goBack()
            }
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = {
            WebView(it).also { value ->
                web.value = value
                value.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                value.setBackgroundColor(android.graphics.Color.WHITE)
                value.settings.javaScriptEnabled = true
                value.settings.domStorageEnabled = true
                value.settings.allowFileAccess = false
                value.settings.allowContentAccess = false
                value.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                value.settings.mediaPlaybackRequiresUserGesture = true
                value.settings.setSupportMultipleWindows(false)
                // Makes the bridge object available to page scripts as window.ClassNoteNative.
                value.addJavascriptInterface(bridge, "ClassNoteNative")
                value.webViewClient = AssetWebViewClient(context, path)
                value.webChromeClient = AssetChromeClient(context, path, chooser, picker, camera)
                value.loadUrl("https://appassets.androidplatform.net/assets/$path")
            }
        },
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on web.value, so the observer is registered again once the factory has created the
    // WebView, and the current lifecycle state is applied immediately below.
    DisposableEffect(lifecycleOwner.lifecycle, web.value) {
        val current = web.value
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    current?.onResume()
                    // Planner pages are additionally told that the app came back to the
                    // foreground.
                    if (path.startsWith("planner/")) current?.evaluateJavascript("window.classnoteNativeResumed?.()", null)
                }
                Lifecycle.Event.ON_PAUSE -> current?.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) current?.onResume()
        else current?.onPause()
        LifecycleObserverDisposable(lifecycleOwner.lifecycle, observer)
    }
    // A file handed to the app while the planner is open is offered as on resume, once it is read.
    if (previewOnly) LaunchedEffect(web.value) { PlannerIncoming.revision.collect { web.value?.evaluateJavascript("window.classnoteNativeResumed?.()", null) } }
    // Runs once, when this composable leaves. It deletes temp photos and unfinished downloads,
    // marks the screen dead, and answers any open chooser so the page is not left waiting.
    DisposableEffect(Unit) { WebDisposable(alive, web, chooser, photoTemps, downloads, pendingDownload) }
}
