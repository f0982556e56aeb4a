/*
 * Holds the signed-in token, username and user id in secure storage. It also moves an older
 * plain-preferences session into that storage on construction. save, bindOwner and clear change
 * the stored identity and then reset data tied to the user: notices, the knowledge widget and
 * course reminders.
 */
package com.velvatro.app.data.cloud

import android.content.Context
import com.velvatro.app.notice.AppNotices
import com.velvatro.app.reminder.CourseReminders
import com.velvatro.app.widget.KnowledgeWidget

/** The signed-in cloud identity, kept in secure storage. */
class CloudSession(private val context: Context) {
    private val secure = SecureStore(context, "cloud_session_secure")

    init {
        // Move a session left in plain preferences into secure storage.
        context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE).let { legacy ->
            legacy.getString("token", null)?.let {
                secure.put("token", it)
                secure.put("username", legacy.getString("username", "") ?: "")
                legacy.edit().clear().commit()
            }
        }
    }

    @get:JvmName("tokenValue") val token: String? get() = secure.get("token")
    val username: String? get() = secure.get("username")
    val userId: String? get() = secure.get("user-id")
    /** The accessor form some screens call the token by. */
    fun getToken(): String? = token

    fun save(username: String, token: String, userId: String? = null) {
        AppNotices.clear(context)
        secure.put("username", username)
        secure.put("token", token)
        // A null id removes the previous account's id, so ownership is never taken from another
        // user.
        if (userId != null) secure.put("user-id", userId) else secure.remove("user-id")
        KnowledgeWidget.clear(context)
        CourseReminders.clearVisible(context)
        CourseReminders.requestReschedule(context)
    }

    fun bindOwner(expectedToken: String, userId: String) {
        // Does nothing if the token changed in the meantime or the id is already set. This avoids
        // clearing the widget for no reason.
        if (token != expectedToken || this.userId == userId) return
        secure.put("user-id", userId)
        KnowledgeWidget.clear(context)
        CourseReminders.requestReschedule(context)
    }

    fun clear() {
        secure.clear()
        KnowledgeWidget.clear(context)
        AppNotices.clear(context)
        CourseReminders.onLogout(context)
    }
}
