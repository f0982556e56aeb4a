/*
 * Edits the class name with an 80-character cap. The field is set first, then copied into the
 * parsed options if there are any.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.importer.ImportOptions
import kotlin.text.take

internal class ClassNameChange(
    private val className: MutableState<String>,
    private val parsedOptions: MutableState<ImportOptions?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // take(80) cuts a 90-character paste down to its first 80.
        setClassName(className, value.take(80))
        parsedOptions.value = readParsedOptions(parsedOptions)
            ?.copy(className = readClassName(className))
    }
}
