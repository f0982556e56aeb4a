/*
 * Lists the class timetable versions saved in the cloud for one school, previews a chosen version,
 * and either passes its schedule JSON to onUse or falls back to onContinue. The composable keeps
 * the list, loading flag, error text, previewed document and paging cursor in remembered state. A
 * LaunchedEffect fetches the first page through load, and a "load more" item calls load again with
 * the stored cursor so the next page is appended. Pressing preview fetches one timetable by id
 * into preview state, which opens a second dialog on top of the list. If the first page is empty
 * and no error occurred, load calls onContinue, so the list dialog never appears.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SchoolTimetableChoice(
    schoolName: String,
    onContinue: () -> Unit,
    onUse: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Items are raw JSON objects whose "id" is used as the LazyColumn key, so ids must be unique
    // within the accumulated list.
    val timetables = remember { mutableStateOf(listOf<JSONObject>()) }
    // Starts true because the effect below begins loading at once.
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error; any non-blank text makes the list dialog appear even when no
    // versions were loaded.
    val error = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    val nextCursor = remember { mutableStateOf<String?>(null) }
    // Keyed on schoolName, so a new school restarts loading with no cursor, and the first page
    // replaces the old list instead of extending it.
    LaunchedEffect(schoolName) {
        load(context = context, schoolName = schoolName, onContinue = onContinue, loading = loading, timetables = timetables, nextCursor = nextCursor, error = error)
    }
    // The dialog waits until there is something to show, which keeps it hidden during the first
    // fetch.
    if (timetables.value.isNotEmpty() || error.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onContinue) { Text("继续教务导入") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
            title = { Text("$schoolName · 已有课表") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("这些是分别保存的班级课表版本。先预览；不符合自己的情况可继续教务导入。")
                    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
                    LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                        items(timetables.value, key = { it.optString("id") }) { item ->
                            Card {
                                Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    Text("${item.optString("className").ifBlank { "未标注班级" }} · ${item.optInt("entryCount")} 节", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("贡献者：${item.optString("ownerNickname").ifBlank { "校园成员" }}\n更新约需要后台同步，若有变化稍后可刷新再用。", style = MaterialTheme.typography.bodySmall)
                                    TextButton(onClick = { scope.launch {
                                        runCatching {
                                            // Without a stored token this step fails, and
                                            // onFailure shows its message as the preview error.
                                            val token = CloudSession(context).getToken() ?: error("请先登录课记账号")
                                            // The id is URL-encoded because it becomes a path
                                            // segment.
                                            preview.value = CloudApi.call("/api/schools/timetables/${URLEncoder.encode(item.optString("id"), "UTF-8")}", token = token)
                                        }.onFailure { error.value = "预览失败：${it.message}" }
                                    } }) { Text("预览") }
                                }
                            }
                        }
                        // Passing the current cursor makes load append the next page rather than
                        // replace the list. While a page loads a tap does nothing; the load starts at
                        // once, so loading is already set when the next tap arrives.
                        if (!nextCursor.value.isNullOrBlank()) item { TextButton(onClick = { if (!loading.value) scope.launch(start = CoroutineStart.UNDISPATCHED) { load(context, schoolName, onContinue, loading, timetables, nextCursor, error, nextCursor.value) } }) { Text("加载更多版本") } }
                    }
                    // Shown inside the dialog, so it is only visible while a later page loads or
                    // after the dialog has appeared.
                    if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }
    preview.value?.let { doc ->
        val schedule = doc.getJSONObject("schedule")
        val entries = schedule.getJSONArray("entries")
        AlertDialog(
            onDismissRequest = { preview.value = null },
            confirmButton = { TextButton(onClick = { onUse(libraryCourses(schedule).toString()); preview.value = null }) { Text("使用此课表") } },
            dismissButton = { TextButton(onClick = { preview.value = null }) { Text("关闭") } },
            title = { Text("班级：${doc.optString("className").ifBlank { "未标注班级" }} · 课表预览") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 450.dp)) {
                    // The entries carry no key, so cards are identified by position.
                    items((0 until entries.length()).map { entries.getJSONObject(it) }) { item ->
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Column(modifier = Modifier.padding(9.dp)) {
                                // The slot reads as day-period; for example dayOfWeek 3 and period
                                // 2 show as "3-2". A missing field shows as 0 because optInt
                                // defaults to 0.
                                Text("${item.optInt("dayOfWeek")}-${item.optInt("period")} · ${item.optString("courseName")}", fontWeight = FontWeight.SemiBold)
                                Text("${item.optString("teacherName").ifBlank { "教师未标注" }} · ${item.optString("location").ifBlank { "地点未标注" }}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        )
    }
}

private suspend fun load(context: Context, schoolName: String, onContinue: () -> Unit, loading: androidx.compose.runtime.MutableState<Boolean>, timetables: androidx.compose.runtime.MutableState<List<JSONObject>>, nextCursor: androidx.compose.runtime.MutableState<String?>, error: androidx.compose.runtime.MutableState<String>, cursor: String? = null) {
    loading.value = true
    try {
        val token = CloudSession(context).getToken() ?: error("请先登录课记账号")
        // The first page sends only the school name. The cursor is added as given, with no
        // encoding.
        val query = "/api/schools/timetables?schoolName=${URLEncoder.encode(schoolName, "UTF-8")}" + if (cursor != null) "&cursor=$cursor" else ""
        val response = CloudApi.call(query, token = token)
        val array = response.getJSONArray("timetables")
        val list = (0 until array.length()).map { array.getJSONObject(it) }
        // A cursor means a further page, which is appended to the versions already shown
        timetables.value = if (cursor == null) list else timetables.value + list
        val next = response.optString("nextCursor")
        // optString returns the text "null" for a JSON null, so that value is treated like a blank
        // one and paging ends.
        nextCursor.value = if (next.isBlank() || next == "null") null else next
        // This check looks at the accumulated list, so it fires only when nothing at all has been
        // loaded.
        if (timetables.value.isEmpty()) onContinue()
    } catch (e: Exception) {
        // Cancellation is rethrown so that leaving composition stops the coroutine instead of
        // showing an error.
        if (e is CancellationException) throw e
        error.value = "学校课表库暂时无法查询：${e.message}"
    } finally {
        // Runs on success and on failure, so the progress bar never stays on.
        loading.value = false
    }
}

/**
 * The library schedule (one entry per day and period: courseName, teacherName, location, weeks) in
 * the entries form ScheduleParser reads; consecutive periods of one course become one course.
 */
private fun libraryCourses(schedule: JSONObject): JSONObject {
    val entries = schedule.getJSONArray("entries").let { array -> (0 until array.length()).map(array::getJSONObject) }
    val courses = mutableListOf<JSONObject>()
    entries.sortedWith(compareBy({ it.optInt("dayOfWeek") }, { it.optInt("period") })).forEach { entry ->
        val course = JSONObject().put("name", entry.optString("courseName")).put("teacher", entry.optString("teacherName"))
            .put("location", entry.optString("location")).put("dayOfWeek", entry.optInt("dayOfWeek")).put("weeks", entry.optJSONArray("weeks") ?: JSONArray())
        val previous = courses.lastOrNull { old -> old.getInt("endPeriod") + 1 == entry.optInt("period") && listOf("name", "teacher", "location", "dayOfWeek", "weeks").all { old.get(it).toString() == course.get(it).toString() } }
        if (previous != null) previous.put("endPeriod", entry.optInt("period"))
        else courses += course.put("startPeriod", entry.optInt("period")).put("endPeriod", entry.optInt("period"))
    }
    return JSONObject(schedule.toString()).put("entries", JSONArray(courses))
}
