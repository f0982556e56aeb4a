/*
 * Switches the importer to academic mode and opens the school chooser by raising its flag.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class PickAcademicAction(
    private val mode: MutableState<String?>,
    private val chooseSchool: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setMode(mode, "academic")
        setChooseSchool(chooseSchool, true)
    }
}
