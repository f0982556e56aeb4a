/*
 * Picks the hint under the paste area by the current text's length.
 */
package com.velvatro.app.ui.importer

internal class LargeFileHint(private val text: androidx.compose.runtime.MutableState<String>) {

    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // The test is strictly greater, so 40000 characters still shows the paste prompt and 40001
        // shows the large-file notice.
        androidx.compose.material3.Text(if ((textValue(text)).length > 40000) {
            "大文件已载入（显示前40000字，请直接解析）"
        } else {
            "或粘贴CSV、HTML、JSON、教务课表文本"
        })
    }
}
