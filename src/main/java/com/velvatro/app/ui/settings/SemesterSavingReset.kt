/*
 * Clears the shared saving flag; SemesterSaveClick hands this to onSave as its non-error callback.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterSavingReset(private val saving: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        saving.value = false
    }
}
