/*
 * Parses the pasted text when it is triggered, passing on every piece of importer state that the
 * parser reads or writes. It holds no logic of its own. The busy flag, result batch, parsed
 * options, selection, acknowledgement, status and page, along with the semester, start date, weeks
 * and major fields, go straight to parse. So do the read-only schedule metadata, the school and
 * class identity with its evidence, and the error field.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvatro.app.data.importer.ImportBatch
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.model.ScheduleMetaEntity
import kotlinx.coroutines.CoroutineScope

internal class ParseAction(
    private val text: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val batch: MutableState<ImportBatch?>,
    private val parsedOptions: MutableState<ImportOptions?>,
    private val selected: MutableState<Set<Int>>,
    private val acknowledged: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val previewPage: MutableState<Int>,
    private val semester: MutableState<String>,
    private val startDate: MutableState<String>,
    private val weeks: MutableState<String>,
    private val major: MutableState<String>,
    private val meta: State<ScheduleMetaEntity?>,
    private val dateReason: MutableState<String>,
    private val context: Context,
    private val schoolName: MutableState<String>,
    private val className: MutableState<String>,
    private val identityEvidence: MutableState<String>,
    private val parseError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The text is read when the action runs, not when it is built, so the latest edits are
        // parsed. The text state itself is also passed along.
        parse(
            scope, busy, batch, parsedOptions, selected, acknowledged, status, previewPage,
            semester, startDate, weeks, major, meta, dateReason, context, schoolName,
            className, identityEvidence, text, parseError, readText(text),
        )
    }
}
