/*
 * Holds the text, owner and expiry value of one reminder popup.
 */
package com.velvatro.app.reminder

data class ReminderPopup(
    val title: String,
    val message: String,
    val owner: String,
    val expires: Long
)
