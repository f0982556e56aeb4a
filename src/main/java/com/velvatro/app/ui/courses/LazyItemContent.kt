/*
 * Builds the per-index item composable for a lazy course list, where each index looks up its
 * course and renders it inside a full-width card.
 */
package com.velvatro.app.ui.courses

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.AppViewModel

internal fun LazyItemContent(
    items: List<CourseEntity>,
    vm: AppViewModel,
    onOpen: (Long) -> Unit,
    onNotes: (Long) -> Unit,
    colorTargetState: MutableState<Long?>,
    deleteTargetState: MutableState<Long?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entity = items[index]
    Card(modifier = Modifier.fillMaxWidth()) {
        // All cards share the same two target states, so each one holds at most one course id at a
        // time.
        CourseCardContent(
            entity = entity,
            vm = vm,
            onOpen = onOpen,
            onNotes = onNotes,
            colorTargetState = colorTargetState,
            deleteTargetState = deleteTargetState
        )
    }
}
