/*
 * Wraps the app's HTTPS server API: typed suspend helpers build JSON bodies and hand them to call,
 * which fetches the server's RSA public key, wraps a fresh AES key with it and passes both to
 * request, where the body is sealed with AES-GCM and the encrypted reply is opened. The school
 * directory, audio and update downloads open their own connections but share one socket factory
 * that trusts the certificate bundled as a raw resource. The public key response is cached for ten
 * minutes in two volatile fields shared by all callers. CloudApiContext.context must be set before
 * the first connection, because building the socket factory reads the certificate through it.
 */
package com.velvatro.app.data.cloud

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.util.Base64
import com.velvatro.app.BuildConfig
import com.velvatro.app.R
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object CloudApi {
    /**
     * Read on every access, so setting the system property redirects all later requests; the
     * fallback carries an explicit port, which matters for the origin check in downloadUpdate.
     */
    private val BASE_URL get() = System.getProperty("classnote.baseUrl") ?: "https://203.0.113.10:8780"

    /**
     * NO_WRAP keeps the output on one line, as a header value such as X-ClassNote-Key requires.
     */
    private fun enc(value: ByteArray) = Base64.encodeToString(value, Base64.NO_WRAP)
    private fun dec(value: String) = Base64.decode(value, Base64.DEFAULT)

    /**
     * Blocking call with no dispatcher switch, so callers must run it off the main thread; any
     * non-200 status, including an unfollowed redirect, ends in IllegalArgumentException from
     * require.
     */
    fun schoolDirectory(): String {
        val connection = URL("$BASE_URL/academic/school-directory.json").openConnection() as HttpsURLConnection
        connection.sslSocketFactory = pinnedSocketFactory()
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        return try {
            require(connection.responseCode == 200) { "学校目录暂不可用" }
            val output = java.io.ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each write: a body of exactly 5,000,000 bytes passes, while
                    // the chunk that would cross the limit throws and is not kept.
                    require(output.size() + read <= 5_000_000) { "学校目录超过大小限制" }
                    output.write(buffer, 0, read)
                }
            }
            output.toString(Charsets.UTF_8.name())
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A reply without a token field throws JSONException from getString.
     */
    suspend fun login(username: String, password: String, remember: Boolean = true): String =
        call("/api/auth/login", "POST", JSONObject().put("username", username).put("password", password).put("rememberMe", remember)).getString("token")

    suspend fun snapshot(token: String): JSONObject = call("/api/me/snapshot", token = token)

    suspend fun classes(token: String? = null): List<CloudClass> {
        // A missing classes array yields an empty list rather than an error.
        val result = call("/api/public/classes", token = token).optJSONArray("classes") ?: JSONArray()
        return (0 until result.length()).map { index ->
            val item = result.getJSONObject(index)
            // Missing semester becomes an empty string and missing courses becomes 0 via
            // org.json's opt defaults; id and name are required and throw if absent.
            CloudClass(item.getString("id"), item.getString("name"), item.optString("semester"), item.optInt("courses"))
        }
    }

    suspend fun selectClass(token: String, classId: String): JSONObject =
        call("/api/me/class", "POST", JSONObject().put("classId", classId), token)

    suspend fun vocabularyToday(token: String, refresh: Boolean = false): JSONObject =
        call("/api/vocabulary/today${if (refresh) "?refresh=true" else ""}", token = token)

    suspend fun vocabularyRefresh(token: String): JSONObject {
        try {
            return call("/api/vocabulary/refresh", "POST", JSONObject(), token)
        } catch (error: CloudException) {
            // Only an error showing the refresh endpoint is absent (the matching message or status
            // 404) falls through to a GET of today's list with refresh=true; every other
            // CloudException propagates.
            if (error.message?.contains("接口不存在") != true && error.status != 404) throw error
        }
        return vocabularyToday(token, true)
    }

    suspend fun vocabularySettings(token: String, dailyCount: Int, level: String): JSONObject =
        call("/api/vocabulary/settings", "PUT", JSONObject().put("dailyCount", dailyCount).put("level", level), token)

    suspend fun vocabularyProgress(token: String, word: String, known: Boolean, rating: String): JSONObject =
        call("/api/vocabulary/progress", "POST", JSONObject().put("word", word).put("known", known).put("rating", rating), token)

    suspend fun downloadVocabularyAudio(path: String, target: File) = withContext(Dispatchers.IO) {
        // Limits downloads to .mp3 files under /vocabulary-audio/; a mismatch throws
        // IllegalArgumentException before any connection opens.
        require(path.startsWith("/vocabulary-audio/") && path.endsWith(".mp3"))
        val connection = URL(BASE_URL + path).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = pinnedSocketFactory()
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.useCaches = true
        connection.setRequestProperty("Accept", "audio/mpeg")
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw CloudException("发音文件下载失败（HTTP $status）")
            // Creates missing parent directories so the first write to a new cache path succeeds.
            target.parentFile?.mkdirs()
            connection.inputStream.use { input -> target.outputStream().buffered().use { output -> input.copyTo(output) } }
        } catch (error: javax.net.ssl.SSLHandshakeException) {
            // Deleting on every failure, partial writes included, means the target file only
            // remains after a complete copy.
            target.delete()
            throw CloudException("发音服务器证书校验失败")
        } catch (error: Exception) {
            target.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    suspend fun vocabularyStory(token: String, words: JSONArray? = null): JSONObject =
        call("/api/vocabulary/story", "POST", JSONObject().apply { words?.let { put("words", it) } }, token)

    suspend fun chat(token: String, messages: JSONArray, attachments: JSONArray? = null): JSONObject =
        call("/api/ai/chat", "POST", JSONObject().put("messages", messages).apply { attachments?.let { put("attachments", it) } }, token)

    suspend fun chatHistory(token: String): JSONArray = call("/api/me/chats", token = token).optJSONArray("chats") ?: JSONArray()

    suspend fun appUpdate(token: String? = null): JSONObject = call("/api/app/update", token = token)
    suspend fun downloadUpdate(url: String, target: File, token: String? = null, onProgress: suspend (Float) -> Unit) = withContext(Dispatchers.IO) {
        val parsedUrl = java.net.URL(url)
        require(parsedUrl.protocol.equals("https", true)) { "更新下载必须使用 HTTPS" }
        val connection = parsedUrl.openConnection() as HttpsURLConnection
        val serverOrigin = java.net.URL(BASE_URL)
        val sameServer = parsedUrl.host.equals(serverOrigin.host, ignoreCase = true)
        // Other hosts keep default trust, because the pinned factory rejects chains that do not
        // end at the bundled certificate.
        if (sameServer) connection.sslSocketFactory = pinnedSocketFactory()
        val sameOrigin = sameServer && parsedUrl.port == serverOrigin.port
        val apiDownload = sameOrigin && (parsedUrl.path.startsWith("/api/app/releases/") || parsedUrl.path == "/downloads/classnote-latest.apk")
        // Redirects are off exactly when the bearer token may be attached, so a 3xx on an
        // authenticated release download fails the status check below.
        connection.instanceFollowRedirects = !apiDownload
        if (sameOrigin) connection.setRequestProperty("X-ClassNote-Channel", "stable")
        if (apiDownload) token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.requestMethod = "GET"
        connection.connectTimeout = 20000
        connection.readTimeout = 120000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream")
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw CloudException("更新下载失败（HTTP $status）")
            // contentLengthLong is -1 when the server gives no length, and progress is then never
            // reported.
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                target.outputStream().buffered().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // After 32 MiB of a 64 MiB file the callback receives 0.5; it runs on Main
                        // once per chunk of up to 64 KiB, and coerceIn caps it at 1 if more bytes
                        // arrive than announced.
                        if (total > 0) withContext(Dispatchers.Main) { onProgress((downloaded.toFloat() / total).coerceIn(0f, 1f)) }
                    }
                }
            }
        } catch (error: javax.net.ssl.SSLHandshakeException) {
            target.delete(); throw CloudException("更新服务器证书校验失败")
        } catch (error: Exception) {
            target.delete(); throw error
        } finally { connection.disconnect() }
    }

    suspend fun bindGoogle(context: Context, accountName: String, token: String): JSONObject {
        // 在后台线程通过系统 AccountManager 获取 Google 令牌。
        val googleToken = withContext(Dispatchers.IO) {
            val account = Account(accountName, "com.google")
            // future.result blocks until AccountManager answers; notifyAuthFailure is true, so a
            // needed consent screen can also be posted by the system as a notification.
            val future = AccountManager.get(context).getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email", true, null, null)
            val result = future.result
            // A KEY_INTENT in the bundle means the user has not yet approved access, so no token
            // is present and the bind stops here.
            if (result.containsKey(AccountManager.KEY_INTENT)) {
                throw CloudException("Google 需要完成系统授权后再试")
            }
            result.getString(AccountManager.KEY_AUTHTOKEN) ?: throw CloudException("没有获取到 Google 验证令牌")
        }
        // The Google access token travels inside the sealed body, next to the app's own bearer
        // token.
        return call("/api/auth/google/bind", "POST", JSONObject().put("accessToken", googleToken), token)
    }

    // 每次请求生成随机 AES 会话密钥，用服务器 RSA 公钥加密后随请求发送。
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Rejects paths outside /api/, any ".." before the query string and any fragment; a
            // violation throws IllegalArgumentException.
            require(path.startsWith("/api/") && !path.substringBefore('?').contains("..") && !path.contains('#'))
            // The cached key response is reused while under 600,000 ms old; otherwise it is
            // fetched through request with no session key, so that exchange alone is plaintext.
            val info = cachedPublicInfo?.takeIf { System.currentTimeMillis() - publicInfoAt < 10 * 60_000 } ?: request("/api/crypto/public-key", "GET", null, null, null).also {
                cachedPublicInfo = it
                publicInfoAt = System.currentTimeMillis()
            }
            // A missing protocolVersion reads as 0 and is refused like an old server.
            if (info.optInt("protocolVersion") < 2) throw CloudException("服务器需要更新融合版服务包，才能使用安全账号与云功能")
            // Stripping the PEM armor and all whitespace leaves Base64 that decodes to the DER
            // bytes X509EncodedKeySpec expects.
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(dec(info.getString("publicKey").replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s"), "")))
            )
            // 32 random bytes make an AES-256 key, new for each call, so every request and its
            // reply use their own key.
            val sessionKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // OAEP with SHA-256 for both digest and MGF1 must match the parameters the server uses
            // to unwrap the key.
            val wrappedKey = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)) }.doFinal(sessionKey)
            // The raw key stays local for sealing and opening; only its wrapped Base64 form is
            // sent, in the X-ClassNote-Key header.
            request(path, method, body, token, sessionKey to enc(wrappedKey))
        }

    private fun seal(body: JSONObject, key: ByteArray): JSONObject {
        // A fresh 12-byte IV per message, since GCM must never repeat an IV under one key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }.doFinal(body.toString().toByteArray(Charsets.UTF_8))
        // Java's GCM output appends the 128-bit tag to the ciphertext, so the last 16 bytes are
        // split off: a 40-byte JSON body seals to 56 bytes, sent as 40 bytes of data plus a
        // 16-byte tag.
        return JSONObject().put("iv", enc(iv)).put("data", enc(sealed.copyOfRange(0, sealed.size - 16))).put("tag", enc(sealed.takeLast(16).toByteArray()))
    }

    /**
     * Rejoins data and tag before doFinal; a wrong key or altered field fails verification with
     * AEADBadTagException, which is not an IOException and so passes request's handlers unchanged.
     */
    private fun open(body: JSONObject, key: ByteArray): JSONObject =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, dec(body.getString("iv")))) }
            .doFinal(dec(body.getString("data")) + dec(body.getString("tag"))).toString(Charsets.UTF_8).let(::JSONObject)

    private fun request(path: String, method: String, body: JSONObject?, token: String?, secure: Pair<ByteArray, String>?): JSONObject {
        val connection = URL(BASE_URL + path).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = pinnedSocketFactory()
        connection.requestMethod = method; connection.connectTimeout = 15000; connection.readTimeout = 90000; connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-ClassNote-Version", "1.8.2")
        connection.setRequestProperty("X-ClassNote-Build", BuildConfig.VERSION_CODE.toString())
        connection.setRequestProperty("X-ClassNote-Channel", "stable")
        connection.setRequestProperty("X-ClassNote-Capabilities", "timetable-school-v1")
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (secure != null) connection.setRequestProperty("X-ClassNote-Key", secure.second)
        if (body != null) { connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8") }
        // The handshake, timeout and connect handlers must stay ahead of the IOException handler,
        // because all three are IOException subclasses and would otherwise be caught there.
        try {
            // With a session key the body is replaced by the sealed iv, data and tag envelope;
            // Kotlin's toByteArray encodes UTF-8, matching the declared charset.
            if (body != null) connection.outputStream.use { it.write((if (secure != null) seal(body, secure.first) else body).toString().toByteArray()) }
            val status = connection.responseCode
            // A 2xx reads the input stream and anything else the error stream; a null error stream
            // falls back to "{}", giving the default error text.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "{}"
            var json = JSONObject(text)
            // Any reply with a tag is decrypted, errors included; a plain error body is still
            // accepted so its message can surface, while a plain success is refused.
            if (secure != null && json.has("tag")) json = open(json, secure.first)
            else if (secure != null && status in 200..299) throw CloudException("服务器未返回加密响应，请升级服务器")
            // The server's error, status and code fields go into CloudException so callers such as
            // vocabularyRefresh can branch on them.
            if (status !in 200..299) throw CloudException(json.optString("error", "请求失败"), status, json.optString("code"))
            return json
        } catch (error: javax.net.ssl.SSLHandshakeException) {
            throw CloudException("服务器证书校验失败，请更新课记或联系管理员")
        } catch (error: SocketTimeoutException) {
            throw CloudException("服务器响应超时，请检查网络后重试")
        } catch (error: ConnectException) {
            throw CloudException("无法连接课记服务器，请检查网络")
        } catch (error: IOException) {
            throw CloudException("网络连接失败，请检查网络后重试")
        } finally { connection.disconnect() }
    }

    /**
     * Volatile so a key response fetched on one IO thread is seen by calls on others; publicInfoAt
     * starting at 0 forces a fetch on the first call.
     */
    @Volatile
    private var cachedPublicInfo: JSONObject? = null
    @Volatile
    private var publicInfoAt = 0L

    /**
     * Built once on first use and shared by every connection here; if building throws, lazy runs
     * the initializer again on the next access.
     */
    private val cachedSocketFactory: SSLSocketFactory by lazy { createPinnedSocketFactory() }
    private fun pinnedSocketFactory(): SSLSocketFactory = cachedSocketFactory

    private fun createPinnedSocketFactory(): SSLSocketFactory {
        val certificate = CloudApiContext.context.resources.openRawResource(R.raw.classnote_server_cert).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        // The keystore holds this single certificate as its only trust anchor, so the trust
        // managers accept just chains leading to it and reject all others, system-trusted ones
        // included.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("classnote", certificate) }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        return SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }.socketFactory
    }
}
