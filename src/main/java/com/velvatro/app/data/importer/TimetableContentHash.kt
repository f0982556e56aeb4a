/*
 * The form in which an imported timetable goes to the school timetable library, and its content
 * hash. schedule lists one entry per day and period ({dayOfWeek, period, courseName, teacherName,
 * location, weeks}) in a fixed order, so the same timetable always gives the same JSON; digest is
 * the SHA-256 of that JSON with its keys sorted, which the server computes the same way.
 */
package com.velvatro.app.data.importer

import com.velvatro.app.data.cloud.HexByteFormat
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object TimetableContentHash {
    fun schedule(courses: List<ImportedCourse>, options: ImportOptions): JSONObject {
        val entries = courses.flatMap { course ->
            (course.startSection..course.endSection).map { period ->
                JSONObject().put("dayOfWeek", course.dayOfWeek).put("period", period).put("courseName", course.name.trim())
                    .put("teacherName", course.teacher.trim()).put("location", course.classroom.trim())
                    .put("weeks", JSONArray(course.weeks.distinct().sorted()))
            }
        }.distinctBy { it.toString() }.sortedWith(compareBy({ it.getInt("dayOfWeek") }, { it.getInt("period") }, { it.toString() }))
        return JSONObject().put("schoolName", options.schoolName.trim()).put("className", options.className.trim())
            .put("major", options.major.trim()).put("semester", options.semesterId).put("entries", JSONArray(entries))
    }

    fun digest(json: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(canonical(json).toByteArray()).joinToString("", transform = HexByteFormat)

    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        null, JSONObject.NULL -> "null"
        else -> value.toString()
    }
}
