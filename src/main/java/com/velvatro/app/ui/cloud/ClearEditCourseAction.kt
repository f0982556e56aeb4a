/*
 * A no-argument callback that closes the course editor by clearing the course being edited.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearEditCourseAction(
    private val editCourse: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        editCourse.value = null
    }
}
