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
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.components.ColorPalettePicker
import com.velvatro.app.util.CourseColorDefaults
import kotlinx.coroutines.flow.first

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseDetailScreen(vm: AppViewModel, courseId: Long, onBack: () -> Unit, onOpenNotes: () -> Unit) {
    // Gates the form so no field renders before LaunchedEffect has copied the stored course into
    // state; without it an edited course would first show the placeholder defaults below.
    var loaded by remember { mutableStateOf(false) }
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val teacherState = remember { mutableStateOf("") }
    var teacher by teacherState
    val locationState = remember { mutableStateOf("") }
    var location by locationState
    val stableClassIdState = remember { mutableStateOf("") }
    var stableClassId by stableClassIdState
    // Day 1 and periods 1 to 2 stay in place for a new course, or when getCourse finds nothing.
    val dayOfWeekState = remember { mutableIntStateOf(1) }
    var dayOfWeek by dayOfWeekState
    val startPeriodState = remember { mutableIntStateOf(1) }
    var startPeriod by startPeriodState
    val endPeriodState = remember { mutableIntStateOf(2) }
    var endPeriod by endPeriodState
    val weeksSpecState = remember { mutableStateOf("1-18周") }
    var weeksSpec by weeksSpecState
    // This color survives only when an existing id finds no course, because the new-course branch
    // and a successful load both overwrite it.
    val colorArgbState = remember { mutableIntStateOf(0xFF38BDF8.toInt()) }
    var colorArgb by colorArgbState
    val semesterState = remember { mutableStateOf("") }
    var semester by semesterState
    val enabledState = remember { mutableStateOf(true) }
    var enabled by enabledState
    // Starts as the route argument and is replaced by the stored id, so saving sends the loaded
    // row's id.
    val idState = remember { mutableStateOf(courseId) }
    var id by idState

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
            // Passing the existing courses picks a color none of them uses yet.
            colorArgb = CourseColorDefaults.nextColor(vm.getCourseFlow().first())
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
            // CourseSaveAction refuses a blank name; otherwise it saves and then calls onBack.
            Button(
                onClick = CourseSaveAction(vm, onBack, nameState, weeksSpecState, idState, teacherState, locationState, stableClassIdState, dayOfWeekState, startPeriodState, endPeriodState, colorArgbState, enabledState, semesterState),
                modifier = Modifier.fillMaxWidth()
            ) { Text("保存") }
        }
    }
}
