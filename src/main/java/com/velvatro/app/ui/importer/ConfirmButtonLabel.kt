/*
 * Confirm button label that ends with the number of chosen courses, so with three chosen it ends
 * in "· 3 条".
 */
package com.velvatro.app.ui.importer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvatro.app.data.importer.ImportedCourse

internal class ConfirmButtonLabel(
    private val chosen: List<ImportedCourse>,
) {
    @Composable
    fun RowScope.Content() {
        Text(text = "确认导入并加入班级 · " + chosen.size + " 条")
    }
}
