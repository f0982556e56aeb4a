/*
 * Shows a record's distance and duration on one line. For example, 3.456 km and 125 seconds render
 * as "3.46 km · 02:05".
 */
package com.velvatro.app.ui.run

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale

internal class DistanceText(
    private val record: RunRecord,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            "%.2f km · %02d:%02d".format(
                Locale.US,
                record.distanceKm,
                record.durationSeconds / 60,
                record.durationSeconds % 60
            )
        )
    }
}
