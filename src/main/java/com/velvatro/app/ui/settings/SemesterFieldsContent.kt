/*
 * Renders the semester, class and major text fields and an end-date row for a settings form. Each
 * field reads and writes a caller-owned MutableState through property delegates, so edits go
 * straight back to the caller. While the saving flag is true, every control is disabled. Tapping
 * the end-date row only sets the date target to "end"; picking and writing the date is left to
 * whoever observes that target.
 */
package com.velvatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SemesterFieldsContent(
    semesterDelegate: MutableState<String>,
    classNameDelegate: MutableState<String>,
    majorDelegate: MutableState<String>,
    endDelegate: MutableState<String>,
    savingDelegate: MutableState<Boolean>,
    dateTargetDelegate: MutableState<String?>,
) {
    var semester by semesterDelegate
    var className by classNameDelegate
    var major by majorDelegate
    var semesterEnd by endDelegate
    // This composable only reads the saving flag and never changes it.
    val saving by savingDelegate
    var dateTarget by dateTargetDelegate
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = semester,
            onValueChange = { semester = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("学期") },
            singleLine = true,
            enabled = !saving,
        )
        OutlinedTextField(
            value = className,
            onValueChange = { className = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("班级") },
            singleLine = true,
            enabled = !saving,
        )
        OutlinedTextField(
            value = major,
            onValueChange = { major = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("专业") },
            singleLine = true,
            enabled = !saving,
        )
        SettingsRow(
            icon = Icons.Outlined.Event,
            title = "结束日期",
            value = semesterEnd.ifBlank { "可选" },
            enabled = !saving,
            onClick = { dateTarget = "end" },
        )
        // The clear button appears only when an end date is set. Clearing it writes an empty
        // string, which hides the button again and brings back the placeholder.
        if (!semesterEnd.isBlank()) {
            TextButton(
                onClick = { semesterEnd = "" },
                enabled = !saving,
            ) {
                Text(text = "清除结束日期")
            }
        }
    }
}
