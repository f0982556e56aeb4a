/*
 * Stores each picked value in draft only; minutes changes once the configure action commits it.
 */
package com.velvatro.app.reminder

import androidx.compose.runtime.MutableState

internal class DraftMinutesChange(
    private val draft: MutableState<Int>,
) : (Int) -> Unit {

    override fun invoke(value: Int) {
        draft.value = value
    }
}
