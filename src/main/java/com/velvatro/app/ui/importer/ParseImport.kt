package com.velvatro.app.ui.importer

import com.velvatro.app.data.importer.ImportBatch
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.TimetableImport

/** Parses pasted/loaded text with the configured options. */
internal fun parseImport(raw: String, opts: ImportOptions): ImportBatch = TimetableImport.parse(raw, opts)
