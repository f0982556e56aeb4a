/*
 * Renders the school-picker button's text from the shared school-name state, so the label follows
 * that state on every recomposition.
 */
package com.velvatro.app.ui.importer

/** Shows "当前学校：<name> · 重新选择" when a school is set, otherwise a prompt. */
internal class SchoolButtonLabel(private val schoolName: androidx.compose.runtime.MutableState<String>) {

    @androidx.compose.runtime.Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
                                                                        // A blank or whitespace-only name counts as unset,
                                                                        // so the search prompt shows instead of the
                                                                        // current-school line.
                                                                        androidx.compose.material3.Text(if (schoolNameValue(schoolName).isBlank()) {
                                                                            "选择学校（拼音排序／搜索）"
                                                                        } else {
                                                                            "当前学校：${(schoolNameValue(schoolName))} · 重新选择"
                                                                        })
    }
}
