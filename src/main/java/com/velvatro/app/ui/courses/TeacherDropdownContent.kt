/*
 * Builds the teacher dropdown's items. The first item clears the teacher choice, and each later
 * item picks one teacher name. Every item writes to the shared states, marks the filter as unsaved
 * and closes the menu. Picking a named teacher also sets foreignSubject to "英语".
 */
package com.velvatro.app.ui.courses

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TeacherDropdownContent(
    private val selectedEnglishTeacher: MutableState<String?>,
    private val filterDirty: MutableState<Boolean>,
    private val teachers: List<String>,
    private val teacherMenu: MutableState<Boolean>,
    private val foreignSubject: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A null teacher means no teacher filter, and foreignSubject is left unchanged here.
        // Setting filterDirty makes the save label prompt for saving again.
        DropdownMenuItem(text = {
            Text("全部老师")
        }, onClick = {
            selectedEnglishTeacher.value = null
            filterDirty.value = true
            teacherMenu.value = false
        })
        // Items follow the list's order, and duplicate names give duplicate items with the same
        // effect.
        teachers.forEach { t ->
            DropdownMenuItem(text = {
                Text(t)
            }, onClick = {
                selectedEnglishTeacher.value = t
                foreignSubject.value = "英语"
                filterDirty.value = true
                teacherMenu.value = false
            })
        }
    }
}
