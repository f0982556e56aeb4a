/*
 * Shows the save text, choosing the unsaved or saved wording from filterDirty and updating
 * whenever that flag changes.
 */
package com.velvatro.app.ui.courses

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SaveStatusLabel(
    private val filterDirty: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (filterDirty.value) "保存外语筛选到课表" else "外语筛选已保存")
    }
}
