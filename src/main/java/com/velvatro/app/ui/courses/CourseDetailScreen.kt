/*
 * Creates or edits one course through a form. CourseDetailScreen keeps every course field as local
 * Compose state and fills that state once from AppViewModel.getCourse when courseId is positive.
 * It shows the form only after that step finishes. Saving builds a CourseEntity from the trimmed
 * fields, passes it to saveCourse and then calls onBack. Deleting passes the route courseId to
 * deleteCourse. A courseId of zero or below means a new course, which skips the lookup and takes
 * its color from CourseColorDefaults.
 */
package com.velvatro.app.ui.courses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.parser.ScheduleParser
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.components.ColorPalettePicker
import com.velvatro.app.util.CourseColorDefaults

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseDetailScreen(vm: AppViewModel, courseId: Long, onBack: () -> Unit, onOpenNotes: () -> Unit) {
    // Gates the form so no field renders before LaunchedEffect has copied the stored course into
    // state; without it an edited course would first show the placeholder defaults below.
    var loaded by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var teacher by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var stableClassId by remember { mutableStateOf("") }
    // Day 1 and periods 1 to 2 stay in place for a new course, or when getCourse finds nothing.
    var dayOfWeek by remember { mutableIntStateOf(1) }
    var startPeriod by remember { mutableIntStateOf(1) }
    var endPeriod by remember { mutableIntStateOf(2) }
    var weeksSpec by remember { mutableStateOf("1-18周") }
    // This color survives only when an existing id finds no course, because the new-course branch
    // and a successful load both overwrite it.
    var colorArgb by remember { mutableIntStateOf(0xFF38BDF8.toInt()) }
    var semester by remember { mutableStateOf("") }
    var enabled by remember { mutableStateOf(true) }
    // Starts as the route argument and is replaced by the stored id, so saving sends the loaded
    // row's id.
    var id by remember { mutableStateOf(courseId) }

    // Keyed on courseId, so a different id reruns the lookup and overwrites the remembered fields;
    // the same id never reloads.
    LaunchedEffect(courseId) {
        if (courseId > 0L) {
            // When getCourse yields null, the fields keep their defaults while the title and
            // delete button still show edit mode.
            vm.getCourse(courseId)?.let { c ->
                name = c.name
                teacher = c.teacher
                location = c.location
                // The entity's classes value is edited through the stableClassId state and written
                // back as classes.
                stableClassId = c.classes
                dayOfWeek = c.dayOfWeek
                startPeriod = c.startPeriod
                endPeriod = c.endPeriod
                weeksSpec = c.weeksSpec
                colorArgb = c.colorArgb
                semester = c.semester
                enabled = c.enabled
                id = c.id
            }
        } else {
            // Passing an empty list asks for a color with no existing courses taken into account.
            colorArgb = CourseColorDefaults.nextColor(emptyList())
        }
        // Set after both branches, so the form appears even when the lookup found nothing.
        loaded = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (courseId > 0L) "课程详情" else "新建课程") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    if (courseId > 0L) {
                        TextButton(onClick = onOpenNotes) { Text("课程笔记") }
                        // Deletes by courseId rather than the id state and leaves the screen at
                        // once, with no confirmation step.
                        IconButton(onClick = {
                            vm.deleteCourse(courseId)
                            onBack()
                        }) { Icon(Icons.Default.Delete, null) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = androidx.compose.ui.graphics.Color.Transparent)
            )
        },
        containerColor = androidx.compose.ui.graphics.Color.Transparent
    ) { pad ->
        if (!loaded) return@Scaffold
        // Scrolls vertically because six text fields, the time card and the palette can be taller
        // than the screen.
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(name, { name = it }, label = { Text("课程名称") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(teacher, { teacher = it }, label = { Text("教师") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(location, { location = it }, label = { Text("地点") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(stableClassId, { stableClassId = it }, label = { Text("班级 classes 标识") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(weeksSpec, { weeksSpec = it }, label = { Text("周次说明") }, modifier = Modifier.fillMaxWidth())
            // Free text; the label shows the expected pattern, but nothing here checks it.
            OutlinedTextField(semester, { semester = it }, label = { Text("学期 yyyy-MM-first/second") }, modifier = Modifier.fillMaxWidth())
            Card {
                // Gets value and setter pairs for the day and both periods; this screen does not
                // check that startPeriod is at most endPeriod.
                CourseTimeFields(
                    dayOfWeek, { dayOfWeek = it },
                    startPeriod, { startPeriod = it },
                    endPeriod, { endPeriod = it }
                )
            }
            ColorPalettePicker(selected = colorArgb, onSelect = { colorArgb = it })
            Spacer(Modifier.height(8.dp))
            // Any id of zero or below becomes 0, so -1 is saved as 0. A blank weeksSpec falls back
            // to "1-18周". enabled passes through unchanged because no control edits it. onBack
            // runs right after saveCourse is called, without waiting on it.
            Button(
                onClick = {
                    vm.saveCourse(
                        CourseEntity(
                            id = id.takeIf { it > 0L } ?: 0L,
                            name = name.trim(),
                            teacher = teacher.trim(),
                            location = location.trim(),
                            classes = stableClassId.trim(),
                            weeksSpec = weeksSpec.trim().ifBlank { "1-18周" },
                            // The grid and reminders read the parsed weeks, as CourseSaveAction stores them.
                            weeksCsv = ScheduleParser.parseWeeks(weeksSpec.trim().ifBlank { "1-18周" }).ifEmpty { (1..18).toList() }.joinToString(","),
                            dayOfWeek = dayOfWeek,
                            startPeriod = startPeriod,
                            endPeriod = endPeriod,
                            colorArgb = colorArgb,
                            semester = semester.trim(),
                            enabled = enabled
                        )
                    )
                    onBack()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("保存") }
        }
    }
}
