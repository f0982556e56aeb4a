/*
 * A no-argument callback that confirms deleting one class. It clears the pending-deletion state,
 * then passes a call to deleteClassTask to runTask, together with the shared scope, busy flag and
 * status message.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudClass
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

internal class DeleteClassConfirmAction(
    private val classToDelete: MutableState<CloudClass?>,
    private val cls: CloudClass,
    private val token: String,
    private val users: MutableState<JSONArray>,
    private val classes: MutableState<List<CloudClass>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Dismiss the confirmation before the delete runs
        classToDelete.value = null
        // The selection state was just cleared, so the task uses the class captured at
        // construction rather than reading that state.
        runTask(scope = scope, busy = busy, status = status) {
            deleteClassTask(
                cls = cls,
                token = token,
                users = users,
                classes = classes,
            )
        }
    }
}
