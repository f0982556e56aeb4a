/*
 * Fills the foreign-subject dropdown with two fixed entries, one to reset the filter and one to
 * select all foreign courses, then one entry per listed language found among the given courses.
 * Each entry's onClick is a callback built from the shared state holders. Choosing an entry
 * updates the filter value, marks the results as needing a refresh and closes the menu.
 */
package com.velvatro.app.ui.courses

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.CourseEntity

/**
 * 外语科目下拉菜单内容。
 */
@Composable
private fun ForeignMenuContent(
    foreignSubject: MutableState<String>,
    selectedEnglishTeacher: MutableState<String?>,
    filterDirty: MutableState<Boolean>,
    foreignMenu: MutableState<Boolean>,
    foreign: List<CourseEntity>,
    languageTag: (String) -> String,
) {
    // Choosing all courses also clears any selected English teacher.
    DropdownMenuItem(
        text = { Text("全部课程") },
        onClick = ResetForeignFilterAction(
            foreignSubject,
            selectedEnglishTeacher,
            filterDirty,
            foreignMenu,
        ),
    )
    // Unlike the reset entry, this one keeps any selected English teacher.
    DropdownMenuItem(
        text = { Text("全部外语") },
        onClick = SelectForeignAction(foreignSubject, filterDirty, foreignMenu),
    )
    // 只列出在外语课程中实际出现的科目
    listOf("英语", "日语", "俄语", "德语", "法语", "韩语", "西班牙语")
        .filter { subject ->
            foreign.any { course -> languageTag(course.name) == subject }
        }
        .forEach { subject ->
            DropdownMenuItem(
                text = { SubjectLabel(subject) },
                onClick = SelectSubjectAction(
                    subject,
                    foreignSubject,
                    selectedEnglishTeacher,
                    filterDirty,
                    foreignMenu,
                ),
            )
        }
}
