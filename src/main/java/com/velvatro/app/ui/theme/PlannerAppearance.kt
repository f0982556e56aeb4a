/*
 * Stores the planner's appearance mode in shared preferences and mirrors it in one lazily built,
 * process-wide StateFlow that collectors observe. Both methods are synchronized, so the flow is
 * created only once.
 */
package com.velvatro.app.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PlannerAppearance {
    private var current: MutableStateFlow<String>? = null

    @Synchronized
    fun flow(context: Context): StateFlow<String> {
        current?.let { return it }
        val prefs = context.getSharedPreferences("planner_appearance", Context.MODE_PRIVATE)
        val flow = MutableStateFlow(prefs.getString("mode", "system") ?: "system")
        current = flow
        return flow
    }

    @Synchronized
    fun set(context: Context, value: String) {
        // Values other than system, light or dark are dropped without error.
        if (value !in listOf("system", "light", "dark")) return
        // Makes sure current exists so the update below reaches collectors.
        flow(context)
        context.getSharedPreferences("planner_appearance", Context.MODE_PRIVATE)
            .edit()
            .putString("mode", value)
            .apply()
        current?.value = value
    }
}
