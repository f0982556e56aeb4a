/*
 * Wraps the draft-text state in a (String) -> Unit callback that stores every new value through
 * setDraft.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState

private class ClassCircleDraftChange(
    private val draft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) = setDraft(draft, value)
}
