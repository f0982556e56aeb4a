/*
 * Labels the details button from the details flag: collapse text while the extra semester fields
 * are open, edit text otherwise; SemesterDetailsToggle flips it.
 */
package com.velvatro.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SemesterDetailsButtonLabel(private val details: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = if (details.value) "收起其他信息" else "编辑其他学期信息")
    }
}
