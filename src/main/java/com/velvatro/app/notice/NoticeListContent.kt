/*
 * Shows one notice's body text as the single item of a scrollable lazy column.
 */
package com.velvatro.app.notice

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

class NoticeListContent(
    private val notice: JSONObject
) {
    @Composable
    operator fun invoke() {
        LazyColumn {
            item {
                // getString throws if the notice has no "body" key.
                Text(notice.getString("body"))
            }
        }
    }
}
