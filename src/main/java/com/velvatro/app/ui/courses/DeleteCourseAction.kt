/*
 * Deletes one course by id through the view model, then clears the delete target so no course
 * stays marked for deletion.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState
import com.velvatro.app.ui.AppViewModel

internal class DeleteCourseAction(
    private val vm: AppViewModel,
    private val id: Long,
    private val deleteTargetState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        vm.deleteCourse(id)
        deleteTargetState.value = null
    }
}
