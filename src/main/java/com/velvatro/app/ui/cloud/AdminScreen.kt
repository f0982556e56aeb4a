/*
 * An admin screen that lists accounts and published classes, opens one account's details, and
 * edits that account's notes, class binding and class timetable entries. Every network action goes
 * through adminTask, which sets the shared busy flag, runs the request in the screen's coroutine
 * scope and writes the returned text or the error message into status. The target state switches
 * the screen between two modes: when it is null, the searchable, grouped user list is shown;
 * otherwise the loaded user's detail is shown. Dialogs are driven by nullable state holders, and
 * each one clears its own state only after its request and the reload that follows it succeed.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun AdminScreen(token: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the labels of the groups that are open. Because a group is keyed by its label string,
    // a group stays open when the search text changes and later brings it back.
    val expandedGroups = remember { mutableStateOf(setOf<String>()) }
    val userQuery = remember { mutableStateOf("") }
    val users = remember { mutableStateOf(JSONArray()) }
    // Holds the whole response of the per-user admin request, which includes the "user",
    // "privateData" and "selectedClass" objects. Null means no user is open.
    val target = remember { mutableStateOf<JSONObject?>(null) }
    val classes = remember { mutableStateOf(emptyList<CloudClass>()) }
    // Holds the class ID chosen in the picker. Every loadUser call overwrites it with the stored
    // class of the opened user.
    val classId = remember { mutableStateOf("") }
    // Disables most buttons while a request runs. It does not queue or lock requests; it only
    // prevents new taps through the enabled flags.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val editNote = remember { mutableStateOf<JSONObject?>(null) }
    val editCourse = remember { mutableStateOf<JSONObject?>(null) }
    // The note dialog and the course dialog both use this title buffer, so each dialog's edit
    // action refills it before that dialog opens.
    val newTitle = remember { mutableStateOf("") }
    val newBody = remember { mutableStateOf("") }
    val teacher = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val weeksSpec = remember { mutableStateOf("") }
    val newClassName = remember { mutableStateOf("") }
    val publishConfirm = remember { mutableStateOf(false) }
    val classToDelete = remember { mutableStateOf<CloudClass?>(null) }

    // The Unit key makes this load run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { adminTask(scope, busy, status) { loadAdminData(token, users, classes); "请选择用户" } }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onBack, enabled = !busy.value) { Text("返回") }
        Text("超级管理员", style = MaterialTheme.typography.headlineMedium)
        Text("选择用户查看和编辑笔记。班级课表作为初始模板，已保存的个人课表独立绑定账号。AI、知识库和内测资格可在网页管理员后台设置。")

        // Null target shows the account list; the else branch shows the opened account.
        if (target.value == null) {
            OutlinedTextField(userQuery.value, { userQuery.value = it }, Modifier.fillMaxWidth(), label = { Text("搜索用户") })
            // The JSONArray is turned into a list of objects on every recomposition, so filtering
            // and grouping always reflect the latest users value.
            val allUsers = (0 until users.value.length()).map { users.value.getJSONObject(it) }
            val query = userQuery.value
            val filteredUsers =
                if (query.isBlank()) {
                    allUsers
                } else {
                    // A user matches when the username, UID, class name or school name contains
                    // the query, ignoring case. When the "uid" key is absent, the UID check falls
                    // back to "id".
                    allUsers.filter { user ->
                        listOf(
                            user.optString("username"),
                            user.optString("uid", user.optString("id")),
                            user.optString("className"),
                            user.optString("schoolName"),
                        ).any { it.contains(query, ignoreCase = true) }
                    }
                }
            // Each group label joins role, school and class, with fallback text for blank fields.
            // For example, an admin with a blank school and class name C gets the label "管理员 ·
            // 未关联学校 · C". groupBy keeps groups in the order they first appear in the filtered
            // list.
            val grouped =
                filteredUsers.groupBy { user ->
                    val role = if (user.optString("role") == "admin") "管理员" else "普通用户"
                    val school = user.optString("schoolName").ifBlank { "未关联学校" }
                    val className = user.optString("className").ifBlank { "未关联班级" }
                    "$role · $school · $className"
                }
            // A header button toggles its label in expandedGroups. The arrow and the member count
            // are recomputed from the current filter.
            grouped.forEach { (group, groupUsers) ->
                OutlinedButton(
                    onClick = {
                        expandedGroups.value =
                            if (group in expandedGroups.value) expandedGroups.value - group else expandedGroups.value + group
                    },
                    Modifier.fillMaxWidth(),
                ) { Text((if (group in expandedGroups.value) "▾ " else "▸ ") + group + "（${groupUsers.size}人）") }
                if (group in expandedGroups.value) {
                    groupUsers.forEach { user ->
                        OutlinedButton(
                        {
                            // The detail request path takes "id", as every reload does; "uid" is
                            // only shown and searched.
                            val id = user.optString("id")
                            adminTask(scope, busy, status) {
                                loadUser(token, target, classId, id)
                                "已选择 ${user.optString("username")}"
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) {
                        Column {
                            Text(user.optString("username"))
                            Text("UID：${user.optString("uid", user.optString("id"))}", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    }
                }
            }
            TextButton(
                onClick = { adminTask(scope, busy, status) { loadAdminData(token, users, classes); "用户和班级已刷新" } },
                enabled = !busy.value,
            ) { Text("刷新用户和班级") }

            Text("已发布班级", style = MaterialTheme.typography.titleMedium)
            if (classes.value.isEmpty()) Text("暂无已发布班级")
            // Each row opens a confirmation dialog by setting classToDelete, instead of deleting
            // right away.
            classes.value.forEach { cloudClass ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(cloudClass.name)
                        Text("${cloudClass.semester} · ${cloudClass.courses} 条课程", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(
                        onClick = { classToDelete.value = cloudClass },
                        enabled = !busy.value,
                    ) { Text("删除") }
                }
            }

            Text("发布手机中的课表到班级", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(newClassName.value, { newClassName.value = it }, Modifier.fillMaxWidth(), label = { Text("班级名称") })
            // The button only opens the confirmation dialog. The timetable on the phone is read
            // when the user confirms.
            Button(
                onClick = { publishConfirm.value = true },
                enabled = !busy.value && newClassName.value.isNotBlank(),
            ) { Text("发布班级") }
        } else {
            // Inside this branch target is non-null. A loaded response whose "user" key is missing
            // makes getJSONObject throw during composition.
            val user = target.value!!.getJSONObject("user")
            Text(user.optString("username"), style = MaterialTheme.typography.titleLarge)
            SelectionContainer { Text("UID：${user.optString("uid", user.optString("id"))}") }
            TextButton({ target.value = null }, enabled = !busy.value) { Text("返回用户列表") }
            // The picker writes straight into classId. Nothing is saved until the button below is
            // pressed.
            ClassPicker(classes.value, classId.value) { classId.value = it }
            OutlinedButton(
                {
                    adminTask(scope, busy, status) {
                        // A blank picker value falls back to the class stored on the user, and a
                        // blank stored class becomes null. The other account fields are sent back
                        // unchanged from the loaded user, so that only the class changes.
                        val selectedClass = if (classId.value.isBlank()) user.optString("classId").ifBlank { null } else classId.value
                        CloudApi.saveUser(
                            token = token,
                            userId = user.optString("id"),
                            displayName = user.optString("username"),
                            role = user.optString("role"),
                            enabled = user.optBoolean("enabled", true),
                            classId = selectedClass,
                        )
                        // Reloading after the save refreshes target and resets classId to the
                        // class the server now stores.
                        loadUser(token, target, classId, user.optString("id"))
                        "班级已更新"
                    }
                },
                enabled = !busy.value && classId.value.isNotBlank(),
            ) { Text("保存到发布班级") }

            // "privateData" is read with getJSONObject, but a missing "notes" array is treated as
            // an empty list, so zero notes shows a count of 0 and no cards.
            val privateData = target.value!!.getJSONObject("privateData")
            val notes = privateData.optJSONArray("notes") ?: JSONArray()
            Text("用户笔记 · ${notes.length()}条", style = MaterialTheme.typography.titleMedium)
            repeat(notes.length()) { index ->
                val note = notes.getJSONObject(index)
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(note.optString("title").ifBlank { "课堂笔记" })
                        Text(note.optString("content"))
                        TextButton(
                            {
                                // The note object itself is kept, so that its "id" can be sent on
                                // save. The text buffers are seeded from it.
                                editNote.value = note
                                newTitle.value = note.optString("title")
                                newBody.value = note.optString("content")
                            },
                            enabled = !busy.value,
                        ) { Text("编辑") }
                    }
                }
            }

            // Both selectedClass and its schedule are optional. When either is missing, the course
            // list is empty and the heading shows fallback text.
            val classSchedule = target.value!!.optJSONObject("selectedClass")?.optJSONObject("schedule")
            val courses = classSchedule?.optJSONArray("entries") ?: JSONArray()
            Text("班级课表 · ${target.value!!.optJSONObject("selectedClass")?.optString("name") ?: "未选择班级"}", style = MaterialTheme.typography.titleMedium)
            repeat(courses.length()) { index ->
                val course = courses.getJSONObject(index)
                OutlinedButton(
                    {
                        // All four buffers are seeded from the course before its dialog opens. The
                        // course object is kept only as the base that the saved copy is built
                        // from.
                        editCourse.value = course
                        newTitle.value = course.optString("name")
                        teacher.value = course.optString("teacher")
                        location.value = course.optString("location")
                        weeksSpec.value = course.optString("weeksSpec")
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) { Text("${course.optString("name")} · ${course.optString("teacher")}") }
            }
        }

        // The progress bar and the status line sit at the bottom of the scrolling column, so both
        // modes show them.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.primary)
    }

    // Dismissing is always allowed here, even while a publish request runs, unlike the delete and
    // edit dialogs.
    if (publishConfirm.value) {
        AlertDialog(
            onDismissRequest = { publishConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newClassName.value.isBlank()) return@TextButton
                        adminTask(scope, busy, status) {
                            // The phone's timetable is read when confirm is tapped, and that
                            // snapshot is what gets published.
                            CloudApi.publishClass(token, newClassName.value, com.velvatro.app.data.cloud.CloudSync(context).scheduleJson())
                            // The list is reloaded first and the dialog and name are cleared last.
                            // If the publish or the reload throws, the dialog and the typed name
                            // stay so the action can be retried.
                            loadAdminData(token, users, classes)
                            publishConfirm.value = false
                            newClassName.value = ""
                            "班级已发布"
                        }
                    },
                    enabled = !busy.value,
                ) { Text("确认发布") }
            },
            dismissButton = { TextButton({ publishConfirm.value = false }) { Text("取消") } },
            title = { Text("发布班级") },
            text = { Text("将当前手机中的课程发布为新班级“${newClassName.value}”，用户可注册或换班时选择。") },
        )
    }

    // The dialog exists only while classToDelete is set. Dismissing is blocked while busy, so the
    // dialog stays open until the request finishes.
    classToDelete.value?.let { cloudClass ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) classToDelete.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        adminTask(scope, busy, status) {
                            // After the delete succeeds, users are reloaded along with classes, so
                            // that cleared class bindings show up in the grouping.
                            CloudApi.deleteClass(token, cloudClass.id)
                            loadAdminData(token, users, classes)
                            classToDelete.value = null
                            "班级已删除"
                        }
                    },
                    enabled = !busy.value,
                ) { Text("确认删除") }
            },
            dismissButton = {
                TextButton({ classToDelete.value = null }, enabled = !busy.value) { Text("取消") }
            },
            title = { Text("删除班级") },
            text = { Text("删除“${cloudClass.name}”后，已绑定用户会解除班级关联，需要重新选择班级。") },
        )
    }

    editNote.value?.let { note ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) editNote.value = null },
            confirmButton = {
                TextButton(
                    SaveNoteAction(note, token, target, newTitle, newBody, classId, editNote, scope, busy, status),
                    enabled = !busy.value,
                ) { Text("保存") }
            },
            dismissButton = { TextButton({ editNote.value = null }, enabled = !busy.value) { Text("取消") } },
            title = { Text("编辑笔记") },
            text = {
                Column {
                    OutlinedTextField(newTitle.value, { newTitle.value = it }, label = { Text("标题") })
                    // The body field is capped at 320dp tall, so a long note scrolls inside the
                    // field instead of stretching the dialog.
                    OutlinedTextField(newBody.value, { newBody.value = it }, label = { Text("内容") }, modifier = Modifier.heightIn(max = 320.dp))
                }
            },
        )
    }

    // Saving requires a non-blank course name; the other fields may be empty.
    editCourse.value?.let { course ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) editCourse.value = null },
            confirmButton = {
                TextButton(
                    SaveCourseAction(course, token, target, newTitle, teacher, location, weeksSpec, classId, editCourse, scope, busy, status),
                    enabled = !busy.value && newTitle.value.isNotBlank(),
                ) { Text("保存") }
            },
            dismissButton = { TextButton({ editCourse.value = null }, enabled = !busy.value) { Text("取消") } },
            title = { Text("编辑班级课程") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The edit is stored against the class ID, so every user bound to that class
                    // sees the change.
                    Text("此修改会影响整个班级。")
                    OutlinedTextField(newTitle.value, { newTitle.value = it }, label = { Text("课程") })
                    OutlinedTextField(teacher.value, { teacher.value = it }, label = { Text("老师") })
                    OutlinedTextField(location.value, { location.value = it }, label = { Text("地点") })
                    OutlinedTextField(weeksSpec.value, { weeksSpec.value = it }, label = { Text("周次") })
                }
            },
        )
    }
}

// Runs the action with the busy flag set and shows its result, or the error message, as status.
internal fun adminTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    block: suspend () -> String,
) {
    // The coroutine runs in the remembered scope, so leaving the screen cancels requests that are
    // still running.
    scope.launch {
        // The flag is set inside the coroutine. Buttons disable on the next frame, not at the
        // moment of the tap.
        busy.value = true
        try {
            status.value = block()
        } catch (e: Exception) {
            // Cancellation is rethrown so that a torn-down screen does not write an error into
            // status; finally still runs.
            if (e is CancellationException) throw e
            status.value = e.message ?: "操作失败"
        } finally {
            // Busy is cleared on success, on failure and on cancellation.
            busy.value = false
        }
    }
}


/**
 * Loads the user list and the published classes in sequence. If the classes request fails, users
 * has already been replaced.
 */
internal suspend fun loadAdminData(
    token: String,
    users: MutableState<JSONArray>,
    classes: MutableState<List<CloudClass>>,
) {
    // The response must contain a "users" array; if it is missing, getJSONArray throws and
    // adminTask shows the error message.
    val response = CloudApi.call("/api/admin/users", token = token)
    users.value = response.getJSONArray("users")
    classes.value = CloudApi.classes(token)
}

/**
 * Throws when the response has no "user" object. adminTask catches the exception and shows its
 * message, leaving the previous target in place.
 */
@Throws(JSONException::class)
internal suspend fun loadUser(
    token: String,
    target: MutableState<JSONObject?>,
    classId: MutableState<String>,
    id: String,
) {
    // The whole detail response becomes target, which switches the screen into detail mode, only
    // after its "user" object has been read.
    val detail = CloudApi.call("/api/admin/users/$id", token = token)
    // A missing "classId" yields an empty string, which leaves the picker blank and disables the
    // class save button.
    classId.value = detail.getJSONObject("user").optString("classId")
    target.value = detail
}
