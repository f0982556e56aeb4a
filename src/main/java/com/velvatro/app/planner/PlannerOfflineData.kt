/*
 * Builds offline data by copying the existing object, adding a default planner only when it is
 * missing, and always replacing personal with a copy.
 */
package com.velvatro.app.planner

import org.json.JSONObject

object PlannerOfflineData {
    fun merge(existing: JSONObject?, personal: JSONObject): JSONObject {
        // Round-tripping through toString makes a copy, so the caller's existing object is left
        // untouched.
        val merged = if (existing != null) JSONObject(existing.toString()) else JSONObject()
        if (!merged.has("planner")) merged.put("planner", JSONObject("{\"revision\":0,\"settings\":{\"holidays\":[],\"examWeeks\":[]},\"details\":{},\"overrides\":{},\"decisions\":{},\"history\":[],\"importBases\":{}}"))
        return merged.put("personal", JSONObject(personal.toString()))
    }
}
