/*
 * Value type for one run: a time value, distance, whole-second duration, pace and route.
 */
package com.velvatro.app.ui.run

internal data class RunRecord(val startedAt: Long, val distanceKm: Double, val durationSeconds: Int, val paceMinPerKm: Double = durationSeconds / 60.0 / distanceKm, val routePoints: List<Pair<Float, Float>> = emptyList())
