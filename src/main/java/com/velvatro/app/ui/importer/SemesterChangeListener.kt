/*
 * Handles edits to the semester field: the new value is stored first, and then every piece of
 * state produced by an earlier parse is passed to invalidate.
 */
package com.velvatro.app.ui.importer

internal class SemesterChangeListener(
    private val semester: androidx.compose.runtime.MutableState<String>,
    private val batch: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportBatch?>,
    private val parsedOptions: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportOptions?>,
    private val selected: androidx.compose.runtime.MutableState<Set<Int>>,
    private val acknowledged: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val previewPage: androidx.compose.runtime.MutableState<Int>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        setSemester(semester, value)
                                                                // Runs on every edit, even one that restores the old
                                                                // value, so the same parse-derived state is always
                                                                // handed to invalidate.
                                                                invalidate(batch, parsedOptions, selected, acknowledged, status, previewPage)
    }
}
