/*
 * Commits the picker draft by passing it to CourseReminders.configure, copying it into minutes,
 * then closing the picker.
 */
package com.velvatro.app.reminder

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ConfigureReminderAction(
    private val context: Context,
    private val draft: MutableState<Int>,
    private val minutes: MutableState<Int>,
    private val picking: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        CourseReminders.configure(context, minutes = draft.value)
        // If configure throws, these assignments never run, so minutes and the open picker stay
        // unchanged.
        minutes.value = draft.value
        picking.value = false
    }
}
