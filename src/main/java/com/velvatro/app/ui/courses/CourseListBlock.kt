/*
 * Fills a lazy column with one item per displayed course. The item keys, content types and card
 * content all index into that same list, so they stay consistent for every position.
 */
package com.velvatro.app.ui.courses

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.AppViewModel

internal class CourseListBlock(
    private val displayedCourses: List<CourseEntity>,
    private val vm: AppViewModel,
    private val onOpen: (Long) -> Unit,
    private val onNotes: (Long) -> Unit,
    private val colorTargetState: MutableState<Long?>,
    private val deleteTargetState: MutableState<Long?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The count equals the list size, so every index passed to the three lambdas is within
        // range.
        lazyColumn.items(
            count = displayedCourses.size,
            key = LazyItemKey(CourseEntityKeySelector, displayedCourses),
            contentType = LazyItemContentType(CourseEntityContentTypeSelector, displayedCourses),
            itemContent = LazyItemContent(
                items = displayedCourses,
                vm = vm,
                onOpen = onOpen,
                onNotes = onNotes,
                colorTargetState = colorTargetState,
                deleteTargetState = deleteTargetState
            )
        )
    }
}
