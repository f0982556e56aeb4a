/*
 * Renders the save button label from the shared saving flag, showing the busy text while a save
 * started by SemesterSaveClick is pending.
 */
package com.velvatro.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SemesterSaveButtonLabel(private val saving: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = if (saving.value) "保存中…" else "保存")
    }
}
