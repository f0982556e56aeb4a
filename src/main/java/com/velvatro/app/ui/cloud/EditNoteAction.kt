/*
 * Click action that starts editing a note by copying it and its fields into shared state.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class EditNoteAction(
    private val note: JSONObject,
    private val editNote: MutableState<JSONObject?>,
    private val title: MutableState<String>,
    private val content: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editNote.value = note
        // A missing field becomes an empty string rather than throwing.
        title.value = note.optString("title")
        content.value = note.optString("content")
    }

}
