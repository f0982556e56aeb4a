/*
 * Calls CourseReminders.test, then sets testing to true so the test button label changes.
 */
package com.velvatro.app.reminder

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CourseReminderRunTest(
    private val context: Context,
    private val testing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { CourseReminders.test(context); testing.value = true }
}
