/*
 * Shows the view model's courses as a list filtered by foreign-language subject and, when any
 * course is tagged 英语, also by that course's teacher. The filter choices start from the
 * "course_filter" SharedPreferences and survive recreation through rememberSaveable. They are
 * written back only when the save button is pressed, and filterDirty tracks whether there are
 * unsaved changes. Row actions store a course id in colorEditId or deleteId, which opens a dialog
 * that confirms through vm.updateColor or vm.deleteCourse, while navigation goes out through the
 * id callbacks.
 */
package com.velvatro.app.ui.courses

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.components.ColorPalettePicker
import com.velvatro.app.ui.components.EmptyHint

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseListScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onOpen: (Long) -> Unit,
    onNotes: (Long) -> Unit,
) {
    // Every emission of vm.courses recomposes the screen, so all the filtered lists below are
    // rebuilt from the latest courses each time.
    val courses by vm.courses.collectAsState()
    // Null means no dialog is open; a non-null id opens the matching dialog at the end of this
    // function.
    val colorEditState = remember { mutableStateOf<Long?>(null) }
    var colorEditId by colorEditState
    val deleteState = remember { mutableStateOf<Long?>(null) }
    var deleteId by deleteState
    val context = LocalContext.current
    // Keyed on context, so the preferences handle is looked up again only when the context
    // changes.
    val preferences = remember(context) { context.getSharedPreferences("course_filter", Context.MODE_PRIVATE) }
    // Maps a course name to its foreign-language subject, or null for non-language courses
    val languageTag: (String) -> String? = LanguageTagMapper
    // languageTag returns the first listed subject the name contains, so a name containing both 英语
    // and 日语 is tagged 英语.
    val foreignCourses = courses.filter { languageTag(it.name) != null }
    val englishCourses = foreignCourses.filter { languageTag(it.name) == "英语" }
    // Blank teachers become "未注明" so they share one option, and distinct keeps first-appearance
    // order. The teacher check in the course filter uses the same mapping, so the chosen label
    // matches.
    val teacherOrder = englishCourses.map { it.teacher.ifBlank { "未注明" } }.distinct()
    // The preference is read only on first composition; after recreation the saved instance state
    // wins over it.
    val foreignFilterState = rememberSaveable { mutableStateOf(preferences.getString("foreignSubject", "all") ?: "all") }
    var foreignFilter by foreignFilterState
    // A stored empty string means no teacher filter, and takeIf turns it back into null.
    val englishTeacherState = rememberSaveable { mutableStateOf(preferences.getString("englishTeacher", "")?.takeIf { it.isNotBlank() }) }
    var englishTeacherFilter by englishTeacherState
    // Set by any picker click, even one that reselects the current option.
    val filterDirtyState = rememberSaveable { mutableStateOf(false) }
    var filterDirty by filterDirtyState
    var foreignPickerVisible by remember { mutableStateOf(false) }
    var teacherPickerVisible by remember { mutableStateOf(false) }
    // "all" keeps every course, "foreign" keeps any tagged course, and any other value needs an
    // exact tag match. For example, with "all" and teacher "未注明", every non-英语 course shows but
    // only 英语 courses with a blank teacher.
    val visibleCourses = courses.filter { course ->
        val languageOk = when (foreignFilter) {
            "all" -> true
            "foreign" -> course in foreignCourses
            else -> languageTag(course.name) == foreignFilter
        }
        // The teacher filter narrows only 英语 courses and never hides courses of other subjects.
        val teacherOk = englishTeacherFilter == null || languageTag(course.name) != "英语" || course.teacher.ifBlank { "未注明" } == englishTeacherFilter
        languageOk && teacherOk
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("课程管理") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        floatingActionButton = { FloatingActionButton(onClick = onAdd) { Icon(Icons.Filled.Add, contentDescription = "添加课程") } },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The button shows the raw filter value, such as "all" or a subject tag.
                    TextButton(onClick = { foreignPickerVisible = true }) { Text(foreignFilter) }
                    // Options come from the tags present in current courses. Picking one clears
                    // the teacher filter so a stale teacher cannot hide the new subject's courses.
                    // A saved subject with no current course stays applied even though it is not
                    // listed.
                    DropdownMenu(expanded = foreignPickerVisible, onDismissRequest = { foreignPickerVisible = false }) {
                        (listOf("all", "foreign") + foreignCourses.mapNotNull { languageTag(it.name) }.distinct()).forEach { option ->
                            TextButton(onClick = { foreignFilter = option; englishTeacherFilter = null; foreignPickerVisible = false; filterDirty = true }) {
                                Text(option)
                            }
                        }
                    }
                }
                // The teacher picker appears only while some course is tagged 英语; a teacher filter
                // kept while it is hidden has no effect.
                if (englishCourses.isNotEmpty()) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        TextButton(onClick = { teacherPickerVisible = true }) { Text(englishTeacherFilter ?: "all") }
                        DropdownMenu(expanded = teacherPickerVisible, onDismissRequest = { teacherPickerVisible = false }) {
                            TextButton(onClick = { englishTeacherFilter = null; teacherPickerVisible = false; filterDirty = true }) {
                                Text("all")
                            }
                            teacherOrder.forEach { teacher ->
                                TextButton(onClick = { englishTeacherFilter = teacher; teacherPickerVisible = false; filterDirty = true }) {
                                    Text(teacher)
                                }
                            }
                        }
                    }
                }
            }
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                // Saves both keys together and applies the choice to the courses' enabled flags.
                OutlinedButton(
                    onClick = ApplyFilterAction(preferences, vm, foreignFilterState, englishTeacherState, filterDirtyState),
                    enabled = filterDirty,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (filterDirty) "保存" else "已保存") }
            }
            // The hint also appears when the filters hide every existing course.
            if (visibleCourses.isEmpty()) {
                EmptyHint("还没有课程。点击右下角添加，或到「导入」解析课表。")
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    // Rows are keyed by course id and carry the enabled switch.
                    content = CourseListBlock(visibleCourses, vm, onOpen, onNotes, colorEditState, deleteState),
                )
            }
        }
    }

    colorEditId?.let { id ->
        val course = courses.firstOrNull { it.id == id }
        // Keyed on the stored colour, so the picker's selection resets whenever that course's
        // saved colour changes. A course that is not found starts from 0.
        var chosen by remember(course?.colorArgb) { mutableStateOf(course?.colorArgb ?: 0) }
        AlertDialog(
            onDismissRequest = { colorEditId = null },
            confirmButton = {
                TextButton(onClick = { vm.updateColor(id, chosen); colorEditId = null }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { colorEditId = null }) { Text("取消") } },
            title = { Text("课程颜色") },
            text = {
                ColorPalettePicker(chosen, { chosen = it })
            },
        )
    }

    // The course is removed only through the confirm button; dismissing or cancelling just clears
    // deleteId.
    deleteId?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteId = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteCourse(id); deleteId = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteId = null }) { Text("取消") } },
            title = { Text("删除课程") },
            text = { Text("确定删除该课程吗？") },
        )
    }
}
