/*
 * Renders one notice from a shared list as a full-width clickable card. The click handler receives
 * the same shared selection, list, status and busy states, plus the context and coroutine scope.
 * The card body is drawn from the notice alone.
 */
package com.velvatro.app.notice

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class NoticeCardItem(
    private val items: List<JSONObject>,
    private val selected: MutableState<JSONObject?>,
    private val context: Context,
    private val itemList: MutableState<List<JSONObject>>,
    private val status: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val notice = items[i]
        Card(
            onClick = NoticeCardClick(notice, selected, context, itemList, status, coroutineScope, busy),
            modifier = Modifier.fillMaxWidth(),
            content = NoticeCardContent(notice)
        )
    }
}
