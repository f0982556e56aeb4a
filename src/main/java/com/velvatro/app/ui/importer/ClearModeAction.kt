/*
 * Leaves the current import mode and drops everything that came from the earlier parse.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.importer.ImportBatch
import com.velvatro.app.data.importer.ImportOptions

internal class ClearModeAction(
    private val mode: MutableState<String?>,
    private val batch: MutableState<ImportBatch?>,
    private val parsedOptions: MutableState<ImportOptions?>,
    private val selected: MutableState<Set<Int>>,
    private val acknowledged: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val previewPage: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        setMode(mode, null)
        // The mode is cleared first, then the batch, options, selection, acknowledgement, status
        // and preview page all go to invalidate in one call.
        invalidate(batch, parsedOptions, selected, acknowledged, status, previewPage)
    }
}
