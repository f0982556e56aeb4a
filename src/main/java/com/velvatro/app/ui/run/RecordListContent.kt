/*
 * Builds the history list from the current snapshot of records, with one row per record.
 */
package com.velvatro.app.ui.run

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class RecordListContent(
    private val records: MutableState<List<RunRecord>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = records.value
        lazyColumn.items(
            list.size,
            null,
            ContentTypeAt(DefaultContentType, list),
            RecordItemContent(list),
        )
    }
}
