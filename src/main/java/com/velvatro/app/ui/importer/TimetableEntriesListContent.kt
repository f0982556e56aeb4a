/*
 * Builds lazy-list items from a JSON array of timetable entries, showing each entry as a dark line
 * with day, time range and course, then a smaller grey teacher and location line.
 */
package com.velvatro.app.ui.importer

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.json.JSONArray

// Content of the timetable LazyColumn: one row per entry in the imported JSON array.
internal fun LazyListScope.TimetableEntriesListContent(
    entries: org.json.JSONArray
) {
    items(entries.length()) { index ->
        val entry = entries.getJSONObject(index)
        // getString throws JSONException when day, start or end is missing, while optString leaves
        // a missing course name empty.
        Text("${translateDay(entry.getString("day"))} ${entry.getString("start")}-${entry.getString("end")} ${entry.optString("courseName")}", color = Color(0xFF1F2937))
        Text("${entry.optString("teacherName")} / ${entry.optString("locationName")}", color = Color(0xFF6B7280), fontSize = 12.sp)
    }
}
