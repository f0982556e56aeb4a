/*
 * Forwards a planner destination to the optional callback, but only while the screen is alive.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

internal fun bridgePlannerNavigate(onPlannerNavigate: ((String) -> Unit)?, destination: String, alive: MutableState<Boolean>) { if (alive.value) onPlannerNavigate?.invoke(destination) }
