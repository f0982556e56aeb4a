/*
 * Handles edits to the pasted text: it stores the value, then passes all state from an earlier
 * parse to invalidate, in the same order the semester and weeks listeners use.
 */
package com.velvatro.app.ui.importer

internal class TextChangeListener(
    private val text: androidx.compose.runtime.MutableState<String>,
    private val batch: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportBatch?>,
    private val parsedOptions: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportOptions?>,
    private val selected: androidx.compose.runtime.MutableState<Set<Int>>,
    private val acknowledged: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val previewPage: androidx.compose.runtime.MutableState<Int>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        setText(text, value)
                                                                // Every keystroke takes this path, and no parsing
                                                                // happens here; the old results are only handed to
                                                                // invalidate.
                                                                invalidate(batch, parsedOptions, selected, acknowledged, status, previewPage)
    }
}
