/*
 * Builds the caption for the foreign-subject filter button from the current state value.
 */
package com.velvatro.app.ui.courses

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 显示当前外语科目筛选值的按钮文案。
 */
@Composable
private fun ForeignSubjectLabel(foreignSubject: MutableState<String>) {
    // The keys "all" and "foreign" get fixed captions, and a subject name appears verbatim.
    Text(
        "外语科目：" + when (foreignSubject.value) {
            "all" -> "全部课程"
            "foreign" -> "全部外语"
            else -> foreignSubject.value
        }
    )
}
