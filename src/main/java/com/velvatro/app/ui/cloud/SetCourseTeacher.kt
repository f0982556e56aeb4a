/*
 * A one-argument callback that stores each new teacher text in the shared teacher state.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

internal class SetCourseTeacher(
    private val teacher: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        teacher.value = value
    }
}
