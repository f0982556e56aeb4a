/*
 * A one-argument callback that stores each new content text in the shared content state.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

internal class SetNoteContent(
    private val content: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        content.value = value
    }
}
