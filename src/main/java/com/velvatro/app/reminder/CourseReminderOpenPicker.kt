/*
 * Opens the minutes picker after copying the saved minutes into the draft, so editing starts from
 * the current value.
 */
package com.velvatro.app.reminder

import androidx.compose.runtime.MutableState

internal class CourseReminderOpenPicker(
    private val minutes: MutableState<Int>,
    private val draft: MutableState<Int>,
    private val picking: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { draft.value = minutes.value; picking.value = true }
}
