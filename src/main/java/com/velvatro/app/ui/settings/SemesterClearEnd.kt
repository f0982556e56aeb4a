/*
 * Empties the end date, which SemesterSaveClick then passes untrimmed to validation.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterClearEnd(private val end: MutableState<String>) : () -> Unit {
    override fun invoke() {
        end.value = ""
    }
}
