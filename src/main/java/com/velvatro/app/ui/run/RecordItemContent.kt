/*
 * Renders one history row for an index, with distance and duration as the headline and the save
 * time below. The index must fall within the list captured at construction.
 */
package com.velvatro.app.ui.run

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

internal class RecordItemContent(
    private val items: List<RunRecord>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        ListItem(
            headlineContent = DistanceText(r),
            supportingContent = DateText(r)
        )
    }
}
