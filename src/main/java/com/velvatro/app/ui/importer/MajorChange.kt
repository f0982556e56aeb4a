/*
 * Writes an edited major into its own field and into the parsed options.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.importer.ImportOptions

internal class MajorChange(
    private val major: MutableState<String>,
    private val parsedOptions: MutableState<ImportOptions?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setMajor(major, value)
        // If nothing has been parsed yet, the options stay null. copy leaves every other option as
        // it was.
        parsedOptions.value = readParsedOptions(parsedOptions)?.copy(major = value)
    }
}
