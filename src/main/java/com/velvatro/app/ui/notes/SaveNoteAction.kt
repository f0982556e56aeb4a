/*
 * Turns the note editor's save step into a no-argument callback. Invoking it raises the shared
 * saving flag. It then passes the trimmed title and content, plus a copy of the photo list taken
 * with toList, to the view model's saveNote call.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.ui.AppViewModel

internal class SaveNoteAction(
    private val vm: AppViewModel,
    private val noteId: Long,
    private val courseId: Long,
    private val photos: SnapshotStateList<String>,
    savingState: MutableState<Boolean>,
    titleState: MutableState<String>,
    contentState: MutableState<String>,
    private val drafts: SecureStore,
    private val draftKey: String,
    private val onBack: () -> Unit,
    private val savedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * These properties delegate to the caller's MutableState objects, so reads and writes here act
     * on the same values the screen observes and recompose it.
     */
    private var saving by savingState
    private var title by titleState
    private var content by contentState
    override fun invoke() {
        // The flag is raised before the call so progress shows at once, and the only reset here is
        // in the failure callback.
        saving = true
        // The last callback runs when saving fails and clears the in-progress flag.
        vm.saveNote(noteId, courseId, title.trim(), content.trim(), photos.toList(),
            afterSave(drafts, draftKey, onBack, savedState),
            { saving = false })
    }
}
