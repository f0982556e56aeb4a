/*
 * Shows when a record was saved, formatting its millisecond timestamp as month, day, hour and
 * minute in the device time zone.
 */
package com.velvatro.app.ui.run

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DateText(
    private val record: RunRecord,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date(record.startedAt)))
    }
}
