/*
 * An in-app browser lets the user sign in to a school's academic site and then reads the timetable
 * from the open page. onCreate checks the launch URL and extraction id, builds the controls and a
 * locked-down WebView, and only lets the main frame move to origins the user has approved. extract
 * injects a bundled JavaScript engine and polls a page global until a result appears; receive
 * checks that JSON, passes it to AcademicPageResults under the id and finishes with RESULT_OK. The
 * extracting flag and the attempt counter are shared by every callback, and any bump of attempt
 * makes older polls, timeouts and results do nothing.
 */
package com.velvatro.app.ui.importer

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.velvatro.app.data.importer.AcademicPageResults
import com.velvatro.app.data.importer.AcademicUrl
import com.velvatro.app.data.importer.mobileWebUserAgent
import java.net.URI
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener

class AcademicBrowserActivity : ComponentActivity() {
    /**
     * Main-looper handler for the extraction timeout and the poll retries; onDestroy clears all of
     * its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var initialUrl: String
    private lateinit var nonce: String
    private lateinit var browser: WebView
    private lateinit var address: TextView
    private lateinit var http: TextView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var read: Button
    private var loading = true
    private var extracting = false
    /**
     * True while the WebView renders with a software layer; only the compatibility button changes
     * it.
     */
    private var software = false
    /**
     * Generation counter for extraction runs. Each run keeps its own number, and a new run, a
     * timeout or a page start during extraction moves it on, so callbacks from the older run stop.
     */
    private var attempt = 0
    /**
     * Origins the main frame may open without asking. It starts with the origin of the launch URL
     * and grows when the user confirms a redirect or HTTP is upgraded to HTTPS on the same host.
     */
    private val origins = linkedSetOf<String>()
    /**
     * The open redirect dialog, kept so only one shows at a time and onDestroy can dismiss it.
     */
    private var pendingOrigin: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If validation throws, the activity finishes before any view or WebView exists, which is
        // why onDestroy checks that browser is initialized.
        initialUrl = runCatching { AcademicUrl.validate(intent.getStringExtra("school-url").orEmpty()) }
            .getOrElse { finish(); return }
        nonce = intent.getStringExtra("extraction-id").orEmpty()
        // The id must be exactly 36 lowercase hex digits or hyphens, the length of a UUID string.
        // For example "123e4567-e89b-12d3-a456-426614174000" passes and an uppercase id fails.
        if (!UUID_PATTERN.matches(nonce)) { finish(); return }
        origins.add(AcademicUrl.origin(initialUrl))
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xfff8f9fc.toInt()) }
        // Each call adds another 48dp row to root, wrapped in a horizontal scroller so wide button
        // labels can scroll instead of being cut off.
        fun row() = LinearLayout(this).also { layout ->
            root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(layout) },
                LinearLayout.LayoutParams(-1, dp(48)))
        }
        // Buttons wrap their text width and fill the row height (-2 and -1 in the layout params).
        fun button(parent: LinearLayout, text: String, action: () -> Unit): Button =
            Button(this).apply { this.text = text; setOnClickListener { action() } }.also { parent.addView(it, LinearLayout.LayoutParams(-2, -1)) }

        row().also { rowOne ->
            button(rowOne, "返回") { if (browser.canGoBack()) browser.goBack() else finish() }
            button(rowOne, "刷新") { if (!extracting) browser.reload() }
            button(rowOne, "退出教务登录") {
                if (extracting) return@button
                // Cookie removal is asynchronous, so the cache clear and reload run in its
                // callback; otherwise the reload could still send the old session.
                CookieManager.getInstance().removeAllCookies {
                    browser.clearCache(true)
                    browser.loadUrl(initialUrl)
                    message("已退出教务网页登录，请重新登录。")
                }
            }
            button(rowOne, "关闭") { finish() }
        }
        row().also { rowTwo ->
            button(rowTwo, "系统浏览器打开") {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(initialUrl)).addCategory(Intent.CATEGORY_BROWSABLE))
                    message("系统浏览器的登录状态不会自动带回课记；如学校支持，可导出文件后返回导入。")
                } catch (_: Exception) { message("无法打开系统浏览器，请检查手机浏览器设置。") }
            }
            // A lateinit local lets the click lambda rename the same button that the button() call
            // is still creating.
            lateinit var compatibility: Button
            compatibility = button(rowTwo, "白屏？兼容显示") {
                if (extracting) return@button
                software = !software
                browser.setLayerType(if (software) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_NONE, null)
                compatibility.text = if (software) "恢复普通显示" else "白屏？兼容显示"
                browser.loadUrl(initialUrl)
                message(if (software) "已开启兼容显示，正在重新打开学校入口。" else "已恢复普通显示。")
            }
        }

        address = TextView(this).apply { textSize = 12f; isSingleLine = true; ellipsize = TextUtils.TruncateAt.MIDDLE; setPadding(dp(12), 0, dp(12), 0) }
        root.addView(address, LinearLayout.LayoutParams(-1, dp(20)))
        http = TextView(this).apply { textSize = 12f; setTextColor(0xffb3261e.toInt()); setPadding(dp(12), 0, dp(12), 0) }
        root.addView(http, LinearLayout.LayoutParams(-1, dp(20)))
        status = TextView(this).apply { textSize = 13f; setPadding(dp(12), dp(6), dp(12), dp(6)) }
        root.addView(ScrollView(this).apply { addView(status) }, LinearLayout.LayoutParams(-1, dp(64)))
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true }
        root.addView(progress, LinearLayout.LayoutParams(-1, dp(4)))
        browser = WebView(this)
        // Height 0 with weight 1 gives the WebView all the vertical space the fixed-height views
        // leave over.
        root.addView(browser, LinearLayout.LayoutParams(-1, 0, 1f))
        read = Button(this).apply { setOnClickListener { extract() } }
        root.addView(read, LinearLayout.LayoutParams(-1, dp(56)).apply { setMargins(dp(12), dp(6), dp(12), dp(6)) })
        setContentView(root)

        val settings = browser.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.userAgentString = mobileWebUserAgent(WebSettings.getDefaultUserAgent(this))
        settings.useWideViewPort = false
        settings.loadWithOverviewMode = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.setSaveFormData(false)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false)
        browser.webChromeClient = WebChromeClient()
        browser.webViewClient = object : WebViewClient() {
            // Returning true cancels the load and false lets the WebView go on. Invalid targets
            // are blocked in every frame, but only main-frame blocks show a message; valid
            // subframe loads skip the origin check.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url.toString()
                val validated = runCatching { AcademicUrl.validate(target) }
                if (validated.isFailure) {
                    if (request.isForMainFrame) message("已阻止非网页或无效教务地址跳转。")
                    return true
                }
                if (!request.isForMainFrame) return false
                val origin = AcademicUrl.origin(target)
                // view.url can be null before the first page commits, so the launch URL stands in
                // as the current page.
                val currentUrl = view.url ?: initialUrl
                val current = URI(currentUrl)
                val incoming = URI(target)
                // An upgrade from HTTP to HTTPS on the same host is trusted without asking.
                if (incoming.host.equals(current.host, true) && incoming.scheme.equals("https", true) && current.scheme.equals("http", true)) {
                    origins.add(origin)
                }
                if (origins.contains(origin)) return false
                // While the dialog is open, further redirects are dropped, not queued.
                if (pendingOrigin?.isShowing == true) return true
                pendingOrigin = AlertDialog.Builder(this@AcademicBrowserActivity)
                    .setTitle("教务登录跳转")
                    .setMessage("学校网页将跳转至 $origin。请确认这是学校的认证或教务服务地址。${if (AcademicUrl.isHttp(target)) "此跳转使用未加密HTTP连接。" else ""}")
                    .setPositiveButton("继续访问") { _, _ -> origins.add(origin); browser.loadUrl(target) }
                    .setNegativeButton("取消", null)
                    .show()
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                loading = true
                // Any navigation cancels a running extraction, and the attempt bump makes its
                // pending poll and receive return early.
                if (extracting) {
                    attempt += 1
                    extracting = false
                    message("页面正在跳转，请进入课表后重新读取。")
                }
                val visibleUrl = url ?: initialUrl
                // The address line shows origin plus path only, leaving out query and fragment; if
                // parsing fails a generic label is shown.
                val parsed = runCatching { AcademicUrl.origin(visibleUrl) + URI(visibleUrl).path.orEmpty() }
                address.text = if (parsed.isFailure) "教务网页" else parsed.getOrNull()
                val plainHttp = runCatching { AcademicUrl.isHttp(visibleUrl) }.getOrDefault(false)
                http.text = if (plainHttp) "HTTP未加密连接 · 请使用可信网络" else ""
                indicators()
            }

            override fun onPageFinished(view: WebView, url: String?) { loading = false; indicators() }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) { loading = false; message("网页加载失败：${error.description}"); indicators() }
            }
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (request.isForMainFrame) { loading = false; message("学校网页返回 HTTP ${response.statusCode}，可尝试系统浏览器或文件导入。"); indicators() }
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Certificate errors are always cancelled, and the user is given no option to
                // proceed.
                handler.cancel()
                loading = false
                message("学校网页证书验证失败，连接已停止。")
                indicators()
            }
        }
        browser.setDownloadListener { _, _, _, _, _ -> message("请在系统浏览器下载学校导出文件，再回到文件导入。") }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (browser.canGoBack()) browser.goBack() else finish()
            }
        })
        message("请核对学校域名，在学校官方页面登录并进入学期课表。")
        indicators()
        browser.loadUrl(initialUrl)
    }

    /**
     * The controls are derived only from loading and extracting, so every change to either is
     * followed by a call here.
     */
    private fun indicators() {
        progress.visibility = if (loading || extracting) View.VISIBLE else View.INVISIBLE
        read.isEnabled = !extracting
        read.text = if (extracting) "正在本地识别…" else "读取当前课表并预览"
    }

    private fun extract() {
        if (extracting) return
        val current = browser.url.orEmpty()
        if (runCatching { AcademicUrl.validate(current) }.isFailure) {
            message("请先打开学校HTTP或HTTPS课表页面。")
            return
        }
        // For example, attempt 3 gives run 4; if the page then navigates, attempt becomes 5 and
        // every callback checking run 4 stops.
        val run = ++attempt
        extracting = true
        message("正在读取当前页面的课表…")
        indicators()
        // After 15 seconds this cancels only if the same run is still going, and it bumps attempt
        // so a late poll or result is ignored.
        handler.postDelayed({
            if (extracting && attempt == run) {
                extracting = false
                attempt += 1
                message("读取超时，请进入课表页面后重试，或使用文件导入。")
                indicators()
            }
        }, 15_000)
        try {
            val script = assets.open("planner/academic/import-engine.js")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // The engine's result is stored in a randomly named global and polled until it appears.
            val slot = "__classnote_result_${UUID.randomUUID().toString().replace("-", "")}"
            // evaluateJavascript hands back its value JSON-encoded, so the literal "null" means
            // the slot is still empty; polling retries every 180 ms until a value arrives, or the
            // run is superseded, or the activity is going away.
            fun poll() {
                if (isFinishing || isDestroyed || attempt != run || !extracting) return
                browser.evaluateJavascript("window['$slot'] == null ? null : JSON.stringify(window['$slot'])") { value ->
                    if (value == null || value == "null") handler.postDelayed({ poll() }, 180) else receive(run, current, value)
                }
            }
            // The engine source runs first, the slot is reset, and read() is wrapped in
            // Promise.resolve so both plain and promise results land in the slot. A rejection is
            // stored as an error object, and the callback of this evaluation starts polling.
            browser.evaluateJavascript(
                "$script;window['$slot']=null;Promise.resolve(ClassNoteAcademicEngine.read())" +
                    ".then(function(v){window['$slot']=v;},function(e){window['$slot']={error:String(e.message||e)};});",
            ) { poll() }
        } catch (_: Exception) {
            // Reached when the asset can't be read. The timeout is already posted but does
            // nothing, since extracting is now false.
            extracting = false
            message("无法读取网页，请重新打开课表或使用文件导入。")
            indicators()
        }
    }

    private fun receive(run: Int, startedUrl: String, value: String) {
        if (isFinishing || isDestroyed || attempt != run) return
        extracting = false
        indicators()
        // A result read from a page the WebView has since left is thrown away.
        if (browser.url != startedUrl) {
            message("页面已跳转，请等待课表加载完成再识别。")
            return
        }
        try {
            // The value is a JSON string that wraps the stringified result, so decoding it once
            // gives the result's JSON text. For example "\"{\\\"entries\\\":[]}\"" becomes
            // {"entries":[]}, and anything that isn't a string is rejected.
            val text = JSONTokener(value).nextValue() as? String ?: throw IllegalStateException("页面未返回课表")
            // Text longer than 2,000,000 characters is refused before it is parsed.
            require(text.length <= 2_000_000) { "课表内容过大" }
            val result = JSONObject(text)
            if (result.has("error")) throw IllegalArgumentException(result.optString("error"))
            val entries = result.optJSONArray("entries")
            val tables = result.optJSONArray("tables")
            // Success needs a non-empty entries or tables array. Otherwise the message is picked
            // in order: frameBlocked first, then hasLoginForm, then a count summary in which a
            // missing layout counts as zero.
            if ((entries == null || entries.length() == 0) && (tables == null || tables.length() == 0)) {
                val layout = result.optJSONObject("layout")
                throw IllegalArgumentException(
                    when {
                        result.optBoolean("frameBlocked") -> "课表位于另一个网站的嵌入框架中，请直接打开该课表页面后再读取。"
                        result.optBoolean("hasLoginForm") -> "当前仍是学校登录页面，请完成登录并进入本学期个人课表。"
                        else -> "尚未提取到课表：${result.optInt("tableCount")}个表格、${layout?.optInt("weekdayHeaders") ?: 0}个星期列、${layout?.optInt("periodLabels") ?: 0}个节次、${layout?.optInt("courseCards") ?: 0}张课程卡。请保留此提示以便继续适配。"
                    }
                )
            }
            // Only the id travels back in the Intent; the text itself is handed to
            // AcademicPageResults under that id.
            AcademicPageResults.put(nonce, text)
            setResult(RESULT_OK, Intent().putExtra("extraction-id", nonce))
            finish()
        } catch (exception: Exception) {
            // The messages thrown above, including require's, are shown to the user as they are.
            message(exception.message ?: "识别失败，请使用文件导入。")
        }
    }

    private fun message(value: String) { status.text = value }
    /**
     * Converts dp to pixels and truncates, so at density 2.75, dp(48) gives 132.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    override fun onDestroy() {
        // Removing handler callbacks first keeps the timeout and the poll retries from reaching
        // the WebView after it is destroyed.
        handler.removeCallbacksAndMessages(null)
        pendingOrigin?.dismiss()
        if (::browser.isInitialized) {
            browser.stopLoading()
            (browser.parent as? ViewGroup)?.removeView(browser)
            browser.destroy()
        }
        super.onDestroy()
    }
    private companion object {
        val UUID_PATTERN = Regex("[a-f0-9-]{36}")
    }
}
