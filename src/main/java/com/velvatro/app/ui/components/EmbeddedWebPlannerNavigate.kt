/*
 * Forwards a planner destination to the optional callback, but only while the screen is alive.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableState

private fun plannerNavigate(onPlannerNavigate: ((String) -> Unit)?, destination: String, alive: MutableState<Boolean>) { if (alive.value) onPlannerNavigate?.invoke(destination) }
