/*
 * Orders schedule JSON objects by their id string, with missing ids comparing as empty.
 */
package com.velvatro.app.data.cloud

import org.json.JSONObject

class ScheduleHashComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(a.optString("id"), b.optString("id"))
}
