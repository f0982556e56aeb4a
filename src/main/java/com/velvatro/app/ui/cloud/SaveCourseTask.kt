/*
 * Saves an edited course of the selected class. It deep-copies the class schedule and finds the
 * course's position in the loaded schedule. The copy at that position gets the form's name,
 * teacher, location, week text and parsed weeks. The schedule is then PUT to the class, the user
 * is reloaded and the editor is closed, returning the status message.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.parser.ScheduleParser
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveCourseTask(
    course: JSONObject,
    token: String,
    target: MutableState<JSONObject?>,
    title: MutableState<String>,
    teacher: MutableState<String>,
    location: MutableState<String>,
    weeks: MutableState<String>,
    classId: MutableState<String>,
    editCourse: MutableState<JSONObject?>,
): String {
    val classItem = target.value!!.getJSONObject("selectedClass")
    val schedule =
        JSONObject(classItem.getJSONObject("schedule").toString())
    val entries = schedule.getJSONArray("entries")
    val originalEntries =
        target.value!!.getJSONObject("selectedClass").getJSONObject("schedule").getJSONArray("entries")
    val length = originalEntries.length()
    for (index in 0 until length) {
        // The edited course is matched by identity in the loaded schedule; the copy at the same index is updated
        if (originalEntries.getJSONObject(index) === course) {
            entries.getJSONObject(index)
                .put("name", title.value)
                .put("teacher", teacher.value)
                .put("location", location.value)
                .put("weeksSpec", weeks.value)
                .put("weeks", JSONArray(ScheduleParser.parseWeeks(weeks.value)))
        }
    }
    CloudApi.call(
        path = "/api/admin/classes/${classItem.getString("id")}",
        method = "PUT",
        body = JSONObject().put("schedule", schedule),
        token = token,
    )
    loadUser(token, target, classId, target.value!!.getJSONObject("user").getString("id"))
    editCourse.value = null
    return "班级课程已更新"
}
