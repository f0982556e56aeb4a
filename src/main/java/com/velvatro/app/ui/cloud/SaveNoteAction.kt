/*
 * A no-argument callback for saving an edited note. When invoked, it passes saveNoteTask to
 * runTask with the scope, busy flag and status message. The task is bound to the note, the token
 * and the shared editing states.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaveNoteAction(
    private val note: JSONObject,
    private val token: String,
    private val target: MutableState<JSONObject?>,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val classId: MutableState<String>,
    private val editNote: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The title and content are passed as states, not values, so the task reads whatever text
        // they hold when it runs.
        runTask(scope = scope, busy = busy, status = status) {
            saveNoteTask(
                note = note,
                token = token,
                target = target,
                title = title,
                content = content,
                classId = classId,
                editNote = editNote,
            )
        }
    }
}
