/*
 * Stands for the cloud server's account store, kept in memory: users (seeded from seed/users.json),
 * sessions, the pending e-mail codes (the e-mail service is not rebuilt: a code is printed to the
 * server's log), classes (seed/classes.json), and each user's personal schedule and notes vault.
 */
package stubs.server

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class User(
    val id: String, val uid: String, var username: String, var email: String, var password: String,
    var role: String, var classId: String, var googleBound: Boolean = false,
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("uid", uid).put("username", username).put("email", email)
        .put("role", role).put("classId", classId).put("googleBound", googleBound)
}

/** A code sent by e-mail for [purpose] ("register" or "reset"), with the data the verify step needs. */
class PendingCode(val code: String, val data: JSONObject, val sentAt: Long, var attempts: Int = 0)

class ServerState(seed: File, private val server: ClassNoteServer) {
    private val random = SecureRandom()
    val users = LinkedHashMap<String, User>()
    /** token -> user id */
    val sessions = HashMap<String, String>()
    /** "purpose:e-mail" -> code */
    val codes = HashMap<String, PendingCode>()
    val classes = LinkedHashMap<String, JSONObject>()
    /** user id -> {source, revision, schedule}; absent until the user's first push */
    val schedules = HashMap<String, JSONObject>()
    /** user id -> the requestId of the last schedule push */
    val scheduleRequests = HashMap<String, String>()
    /** user id -> note id -> note or tombstone */
    val vaults = HashMap<String, LinkedHashMap<String, JSONObject>>()

    init {
        val seededUsers = JSONArray(File(seed, "users.json").readText())
        for (i in 0 until seededUsers.length()) seededUsers.getJSONObject(i).let {
            users[it.getString("id")] = User(it.getString("id"), it.getString("uid"), it.getString("username"), it.getString("email"),
                hash(it.getString("password")), it.optString("role", "user"), it.optString("classId"))
        }
        val seededClasses = JSONArray(File(seed, "classes.json").readText())
        for (i in 0 until seededClasses.length()) seededClasses.getJSONObject(i).let { classes[it.getString("id")] = it }
    }

    fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    fun hash(password: String, salt: String = randomHex(8)) = "$salt:" + sha256("$salt:$password")
    fun passwordMatches(user: User, password: String) = hash(password, user.password.substringBefore(':')) == user.password

    /** By user name or e-mail, ignoring case. */
    fun findUser(name: String): User? = users.values.firstOrNull { it.username.equals(name.trim(), true) || it.email.equals(name.trim(), true) }

    fun signIn(user: User): String = randomHex(24).also { sessions[it] = user.id }

    fun addUser(username: String, email: String, passwordHash: String): User {
        val n = users.size + 1
        return User("u-${1000 + n}", "${100000 + n}", username, email, passwordHash, "user", "").also { users[it.id] = it }
    }

    /** What /api/me/schedule holds: revision 0 and an empty schedule before the first push. */
    fun schedule(user: User): JSONObject = schedules[user.id]
        ?: JSONObject().put("source", "empty").put("revision", 0).put("schedule", JSONObject().put("meta", JSONObject()).put("entries", JSONArray()))

    fun vault(user: User) = vaults.getOrPut(user.id) { LinkedHashMap() }

    fun snapshot(user: User): JSONObject = JSONObject().put("user", user.json())
        .put("personalSchedule", schedules[user.id])
        .put("selectedClass", classes[user.classId])
        .put("privateData", JSONObject().put("notes", JSONArray(vault(user).values)).put("chats", JSONArray()))

    /** Keeps a new 6-digit code for [email] and "sends" it to the log; one per minute. */
    fun issueCode(purpose: String, email: String, data: JSONObject): PendingCode {
        val now = System.currentTimeMillis()
        codes["$purpose:$email"]?.let { if (now - it.sentAt < 60_000) throw ApiError(429, "验证码发送过于频繁，请${60 - (now - it.sentAt) / 1000}秒后再试", "CODE_COOLDOWN") }
        val code = "%06d".format(random.nextInt(1_000_000))
        server.log("e-mail to $email: $purpose code $code")
        return PendingCode(code, data, now).also { codes["$purpose:$email"] = it }
    }

    /** The data kept with a valid code (which is then used up); a wrong code counts, five end it. */
    fun takeCode(purpose: String, email: String, code: String): JSONObject {
        val pending = codes["$purpose:$email"]?.takeIf { System.currentTimeMillis() - it.sentAt < 10 * 60_000 && it.attempts < 5 }
            ?: throw ApiError(400, "验证码已过期，请重新获取", "CODE_EXPIRED")
        if (pending.code != code.trim()) { pending.attempts++; throw ApiError(400, "验证码错误", "CODE_INVALID") }
        codes.remove("$purpose:$email")
        return pending.data
    }
}
