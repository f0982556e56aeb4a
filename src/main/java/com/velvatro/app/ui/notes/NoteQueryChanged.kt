/*
 * Writes each new search text into the shared query state, so any composable reading it
 * recomposes.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class NoteQueryChanged(
    private val queryState: MutableState<String>,
) : (String) -> Unit {
override fun invoke(value: String) {
        queryState.value = value
    }
}
