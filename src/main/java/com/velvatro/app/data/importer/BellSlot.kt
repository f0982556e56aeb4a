/*
 * Holds one numbered class period with its start and end times.
 */
package com.velvatro.app.data.importer

import java.time.LocalTime

data class BellSlot(val section: Int, val start: LocalTime, val end: LocalTime)
