/*
 * A one-argument callback that stores each new course title in the shared title state.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

internal class SetCourseTitle(
    private val title: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        title.value = value
    }
}
