/*
 * Edits the school name, capped at 100 characters, and copies it into the parsed options.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.importer.ImportOptions
import kotlin.text.take

// 用户修改的学校名同步写入解析选项。
internal class SchoolNameChange(
    private val schoolName: MutableState<String>,
    private val parsedOptions: MutableState<ImportOptions?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setSchoolName(schoolName, value.take(100))
        // The name is read back from the state rather than from value, so the options get the
        // shortened name. With no parse, they stay null.
        parsedOptions.value = readParsedOptions(parsedOptions)
            ?.copy(schoolName = readSchoolName(schoolName))
    }
}
