/*
 * A no-argument callback that closes the note editor by clearing the note being edited.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearEditNoteAction(
    private val editNote: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        editNote.value = null
    }
}
