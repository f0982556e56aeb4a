/*
 * Private value type for one run: a time value, distance, and whole-second duration.
 */
package com.velvatro.app.ui.run

private data class RunRecord(val at: Long, val distance: Double, val seconds: Int)
