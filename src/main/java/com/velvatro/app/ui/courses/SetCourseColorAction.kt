/*
 * Applies the chosen color to one course through the view model, then clears the color target so
 * no course remains selected for recoloring.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState
import com.velvatro.app.ui.AppViewModel

internal class SetCourseColorAction(
    private val vm: AppViewModel,
    private val id: Long,
    private val selectedState: MutableState<Int>,
    private val colorTargetState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        vm.setCourseColor(id, selectedState.value)
        colorTargetState.value = null
    }
}
