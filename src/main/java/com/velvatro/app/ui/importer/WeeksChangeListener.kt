/*
 * Weeks-field counterpart of the semester listener: each edit stores the value, then hands the
 * batch, options, selection, acknowledgement, status and preview page to invalidate.
 */
package com.velvatro.app.ui.importer

internal class WeeksChangeListener(
    private val weeks: androidx.compose.runtime.MutableState<String>,
    private val batch: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportBatch?>,
    private val parsedOptions: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportOptions?>,
    private val selected: androidx.compose.runtime.MutableState<Set<Int>>,
    private val acknowledged: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val previewPage: androidx.compose.runtime.MutableState<Int>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        setWeeks(weeks, value)
                                                                // Called after setWeeks, so the weeks state already
                                                                // holds the new value when invalidate runs.
                                                                invalidate(batch, parsedOptions, selected, acknowledged, status, previewPage)
    }
}
