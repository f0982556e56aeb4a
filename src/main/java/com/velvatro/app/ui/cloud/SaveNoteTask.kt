/*
 * Saves an edited note to the cloud. It copies the target user's private vault and rewrites the
 * note whose id matches with the current title, content and a fresh timestamp. It then PUTs the
 * whole vault back, reloads the user and closes the editor, returning the status message.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import org.json.JSONObject

internal suspend fun saveNoteTask(
    note: JSONObject,
    token: String,
    target: MutableState<JSONObject?>,
    title: MutableState<String>,
    content: MutableState<String>,
    classId: MutableState<String>,
    editNote: MutableState<JSONObject?>,
): String {
    val current = target.value
    // Work on a copy of the user's vault
    val vault = JSONObject(current!!.getJSONObject("privateData").toString())
    val notes =
        vault.getJSONArray("notes")
    val length = notes.length()
    for (i in 0 until length) {
        val noteItem = notes.getJSONObject(i)
        // Every entry with a matching id is updated; if none matches, the vault is still sent
        // unchanged.
        if (noteItem.optString("id") == note.optString("id")) {
            noteItem
                .put("title", title.value)
                .put("content", content.value)
                .put("updatedAt", System.currentTimeMillis())
        }
    }
    val userId =
        target.value!!.getJSONObject("user").getString("id")
    CloudApi.call(
        path = "/api/admin/users/$userId/vault",
        method = "PUT",
        body = JSONObject().put("data", vault),
        token = token,
    )
    loadUser(token, target, classId, userId)
    editNote.value = null
    return "笔记修改已保存"
}
