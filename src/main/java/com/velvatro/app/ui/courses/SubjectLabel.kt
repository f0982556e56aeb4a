/*
 * Shows one subject's dropdown caption by prefixing the subject name with fixed text.
 */
package com.velvatro.app.ui.courses

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 在下拉列表中显示某个外语科目的菜单文案。
 */
@Composable
internal fun SubjectLabel(subject: String) {
    Text("只显示$subject")
}
