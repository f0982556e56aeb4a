/*
 * A no-argument callback for saving an edited course. When invoked, it passes saveCourseTask to
 * runTask with the scope, busy flag and status message. The task is bound to the course object,
 * the token and the shared field and editing states.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaveCourseAction(
    private val course: JSONObject,
    private val token: String,
    private val target: MutableState<JSONObject?>,
    private val title: MutableState<String>,
    private val teacher: MutableState<String>,
    private val location: MutableState<String>,
    private val weeks: MutableState<String>,
    private val classId: MutableState<String>,
    private val editCourse: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The form fields are handed over as states, so the task reads the text they hold when it
        // runs, not at construction.
        runTask(scope = scope, busy = busy, status = status) {
            saveCourseTask(
                course = course,
                token = token,
                target = target,
                title = title,
                teacher = teacher,
                location = location,
                weeks = weeks,
                classId = classId,
                editCourse = editCourse,
            )
        }
    }
}
