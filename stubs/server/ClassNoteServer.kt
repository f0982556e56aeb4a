/*
 * Stands for the app's cloud server, which cannot be had: one HTTPS server (the JDK's HttpsServer) that
 * speaks the protocol of data/cloud/CloudApi.kt and keeps real state in memory (ServerState.kt), seeded
 * from the small files in stubs/server/seed/. TLS uses stubs/server/classnote-server.p12, whose
 * certificate is the app's res/raw/classnote_server_cert (self-signed for 127.0.0.1/localhost).
 *
 * Protocol: GET /api/crypto/public-key answers plain {protocolVersion: 2, publicKey}. Every other /api/
 * call carries X-ClassNote-Key (RSA-OAEP SHA-256 over a fresh AES key); a body is {iv, data, tag}
 * (AES-256-GCM); a 2xx reply is sealed with the same key; an error reply is {error, code} with a
 * non-2xx status (sealed when the key could be read). Authorization: Bearer <token> names the user.
 *
 * Run: `main` (args: [port], default 8780; [data dir], default stubs/server) listens on 127.0.0.1.
 * Tests: `ClassNoteServer.forTests()` starts one server per class loader on a free loopback port,
 * resets its state to the seed on every call and points CloudApi at it (system property
 * "classnote.baseUrl", read where CloudApi's BASE_URL is defined).
 *
 * Adding endpoints for a screen: write stubs/server/XxxRoutes.kt with
 *     internal fun xxxRoutes(server: ClassNoteServer) {
 *         val progress = HashMap<String, JSONObject>()        // the area's own state, rebuilt by reset()
 *         server.routes.post("/api/xxx/items/([A-Za-z0-9_-]+)") { call ->
 *             val user = call.user()                          // 401 unless a valid Bearer token came
 *             val id = call.groups[0]                         // the pattern's groups; call.body, call.query
 *             if (...) throw ApiError(404, "message", "CODE") // error reply {error, code}
 *             JSONObject().put(...)                           // sealed 2xx reply
 *         }
 *         server.routes.file("/xxx/[a-z]+\\.json") { call -> "application/json" to bytes } // plain, outside /api/
 *     }
 * and add `::xxxRoutes` to AREAS below. Patterns match the whole path (no query). Account data shared by
 * several areas (users, sessions, e-mail codes, classes, personal schedules, notes vaults) is in
 * `server.state`; `server.log(...)` prints to the server's log. Requests are handled one at a time.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** The area files whose routes make up the server. */
private val AREAS: List<(ClassNoteServer) -> Unit> = listOf(::authRoutes, ::scheduleRoutes, ::plannerRoutes, ::circleRoutes, ::chatRoutes, ::adminRoutes, ::importerRoutes, ::noticeRoutes, ::vocabularyRoutes, ::paperRoutes, ::knowledgeWidgetRoutes, ::knowledgeRoutes)

/** An error reply: `{error: message, code}` with [status]. */
class ApiError(val status: Int, message: String, val code: String = "") : Exception(message)

/** One request as a route sees it. */
class Call(
    val method: String, val path: String, val query: Map<String, String>, val body: JSONObject,
    val groups: List<String>, val token: String?, val state: ServerState,
) {
    /** The signed-in user, or a 401 error reply. */
    fun user(): User = token?.let { state.sessions[it] }?.let { state.users[it] }
        ?: throw ApiError(401, "登录已失效，请重新登录", "UNAUTHORIZED")
}

class Routes {
    internal class Route(val method: String, val pattern: Regex, val handler: (Call) -> JSONObject)
    internal val api = mutableListOf<Route>()
    internal val files = mutableListOf<Pair<Regex, (Call) -> Pair<String, ByteArray>>>()
    fun get(pattern: String, handler: (Call) -> JSONObject) { api += Route("GET", Regex(pattern), handler) }
    fun post(pattern: String, handler: (Call) -> JSONObject) { api += Route("POST", Regex(pattern), handler) }
    fun put(pattern: String, handler: (Call) -> JSONObject) { api += Route("PUT", Regex(pattern), handler) }
    fun delete(pattern: String, handler: (Call) -> JSONObject) { api += Route("DELETE", Regex(pattern), handler) }
    /** A plain (unsealed, GET) file outside /api/: the handler returns content type and bytes. */
    fun file(pattern: String, handler: (Call) -> Pair<String, ByteArray>) { files += Regex(pattern) to handler }
}

class ClassNoteServer(port: Int = 8780, val dataDir: File = File("stubs/server")) {
    private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val random = SecureRandom()
    lateinit var state: ServerState; private set
    lateinit var routes: Routes; private set
    private val http: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://127.0.0.1:${http.address.port}"

    init {
        reset()
        val store = KeyStore.getInstance("PKCS12").apply { File(dataDir, "classnote-server.p12").inputStream().use { load(it, PASSWORD) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }.keyManagers
        http.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        http.executor = Executors.newCachedThreadPool { Thread(it, "classnote-server").apply { isDaemon = true } }
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    /** Drops every change: the state and every area's own state start again from the seed. */
    @Synchronized fun reset() {
        state = ServerState(File(dataDir, "seed"), this)
        routes = Routes()
        AREAS.forEach { it(this) }
    }

    fun stop() = http.stop(0)

    fun log(message: String) = println("[classnote-server] $message")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        var key: ByteArray? = null
        var type = "application/json; charset=utf-8"
        val (status, reply) = try {
            synchronized(this) {
                when {
                    path == "/api/crypto/public-key" -> 200 to JSONObject().put("protocolVersion", 2)
                        .put("publicKey", Base64.getEncoder().encodeToString(keys.public.encoded)).toString().toByteArray()
                    path.startsWith("/api/") -> {
                        val wrapped = exchange.requestHeaders.getFirst("X-ClassNote-Key")
                            ?: throw ApiError(400, "请求未加密，请更新课记", "KEY_REQUIRED")
                        key = runCatching { rsa(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(wrapped)) }.getOrNull()
                            ?: throw ApiError(400, "加密会话密钥无效", "KEY_INVALID")
                        val raw = exchange.requestBody.readBytes()
                        val body = if (raw.isEmpty()) JSONObject() else open(JSONObject(String(raw, Charsets.UTF_8)), key!!)
                        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                        val found = routes.api.filter { it.pattern.matches(path) }
                        val route = found.firstOrNull { it.method == method }
                            ?: throw if (found.isEmpty()) ApiError(404, "接口不存在", "NOT_FOUND") else ApiError(405, "请求方法不支持", "METHOD")
                        val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1)
                        200 to seal(route.handler(Call(method, path, query, body, groups, token, state)), key!!)
                    }
                    else -> {
                        val file = routes.files.firstOrNull { it.first.matches(path) && method == "GET" }
                            ?: throw ApiError(404, "文件不存在", "NOT_FOUND")
                        val groups = file.first.matchEntire(path)!!.groupValues.drop(1)
                        val (contentType, bytes) = file.second(Call(method, path, query, JSONObject(), groups, null, state))
                        type = contentType
                        200 to bytes
                    }
                }
            }
        } catch (error: Exception) {
            val api = error as? ApiError ?: ApiError(if (error is org.json.JSONException) 400 else 500, error.message ?: "服务器错误", "ERROR")
            val body = JSONObject().put("error", api.message).put("code", api.code)
            api.status to (key?.let { seal(body, it) } ?: body.toString().toByteArray())
        }
        log("$method $path -> $status")
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    private fun rsa(mode: Int) = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
        init(mode, if (mode == Cipher.DECRYPT_MODE) keys.private else keys.public,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    }

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }

    private fun seal(body: JSONObject, key: ByteArray): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val sealed = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(body.toString().toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder()
        return JSONObject().put("iv", b64.encodeToString(iv)).put("data", b64.encodeToString(sealed.copyOfRange(0, sealed.size - 16)))
            .put("tag", b64.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size))).toString().toByteArray()
    }

    private fun open(body: JSONObject, key: ByteArray): JSONObject {
        val b64 = Base64.getDecoder()
        val plain = runCatching {
            aes(Cipher.DECRYPT_MODE, key, b64.decode(body.getString("iv"))).doFinal(b64.decode(body.getString("data")) + b64.decode(body.getString("tag")))
        }.getOrNull() ?: throw ApiError(400, "请求解密失败", "DECRYPT")
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    companion object {
        private val PASSWORD = "classnote".toCharArray()
        @Volatile private var shared: ClassNoteServer? = null

        /** The in-process server for tests: started once, reset to the seed and set as CloudApi's address. */
        @Synchronized fun forTests(): ClassNoteServer {
            val server = shared ?: ClassNoteServer(0).also { shared = it }
            server.reset()
            System.setProperty("classnote.baseUrl", server.url)
            return server
        }
    }
}

fun main(args: Array<String>) {
    val server = ClassNoteServer(args.getOrNull(0)?.toInt() ?: 8780, File(args.getOrNull(1) ?: "stubs/server"))
    server.log("listening on ${server.url}")
    Thread.currentThread().join()
}
