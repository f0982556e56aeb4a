/*
 * Simulates a run locally on one Compose screen, with all data held in remembered state. A
 * coroutine keyed on the running flag ticks once per second, advancing elapsed seconds and
 * distance and appending a point to a route whose coordinates are fractions of the map size. Pace
 * is recomputed from seconds and distance on every recomposition, and the canvas scales the route
 * points to its current size. The stop button snapshots the current values into a RunRecord,
 * prepends it to an in-memory list that renders below as cards, and resets the counters. Records
 * live only in composition state, so they vanish when this screen leaves composition.
 */
package com.velvatro.app.ui.run

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.delay

@Composable
fun CampusRunScreen(onBack: () -> Unit = {}) {
    val quality = currentUiQuality()
    // Toggling this flag restarts or cancels the tick loop, because the LaunchedEffect below is
    // keyed on it.
    var running by remember { mutableStateOf(false) }
    var seconds by remember { mutableIntStateOf(0) }
    var distanceKm by remember { mutableDoubleStateOf(0.0) }
    // Each point is an x and y fraction of the canvas in the range 0 to 1, seeded with five points
    // so the map is not blank before the first tick.
    var routePoints by remember { mutableStateOf(listOf(Offset(0.12f, 0.68f), Offset(0.30f, 0.40f), Offset(0.52f, 0.56f), Offset(0.72f, 0.25f), Offset(0.90f, 0.42f))) }
    // Kept newest first, because saving prepends the new record.
    var records by remember { mutableStateOf(emptyList<RunRecord>()) }
    // Simulated run: one tick per second extends the route and keeps only the last 18 points
    LaunchedEffect(running) {
        // Setting running to false cancels this coroutine at its delay, and setting it true again
        // starts a fresh loop that continues from the current counters.
        while (running) {
            delay(1000)
            seconds += 1
            // Each tick adds 0.001 km, so a 60-second run reads 0.06 km.
            distanceKm += 0.001
            // A run's first tick starts its route from the start point, in place of the seed.
            if (seconds == 1) routePoints = listOf(Offset(0.12f, 0.68f))
            val last = routePoints.last()
            // x grows by 0.055 per tick and is capped at 0.90, so later points stack at the right
            // edge. y steps through five bands that change every four seconds: seconds 0 to 3 give
            // 0.22, seconds 4 to 7 give 0.31, and seconds 16 to 19 give 0.58 before the pattern
            // wraps.
            routePoints = routePoints + Offset((last.x + 0.055f).coerceAtMost(0.90f), 0.22f + ((seconds / 4) % 5) * 0.09f)
            // Capping the route at the 18 newest points keeps both the list and the drawing work
            // bounded.
            if (routePoints.size > 18) routePoints = routePoints.takeLast(18)
        }
    }
    // Pace is in minutes per km: 120 s over 0.12 km gives 2 / 0.12 ≈ 16.7. With zero distance it
    // is 0, which the metric shows as a dash.
    val pace = if (distanceKm > 0.0) (seconds / 60.0) / distanceKm else 0.0
    val routeLineColor = MaterialTheme.colorScheme.primary
    val routeDotColor = MaterialTheme.colorScheme.primaryContainer
    val routeMapBackground = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = CampusRunScreenLabels.back)
            Column(Modifier.weight(1f)) { Text("校园跑", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium); Text("路线模拟与训练记录", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Icon(Icons.Outlined.Flag, null, tint = MaterialTheme.colorScheme.primary)
        }
        GlassSurface(quality, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Metric("距离", String.format(Locale.US, "%.2f km", distanceKm))
                    // The minutes field has no upper limit, so 3600 s shows as 60:00.
                    Metric("用时", "%02d:%02d".format(seconds / 60, seconds % 60))
                    Metric("配速", if (pace > 0.0) String.format(Locale.US, "%.1f′/km", pace) else "--")
                }
                Canvas(Modifier.fillMaxWidth().height(190.dp).background(routeMapBackground, RoundedCornerShape(18.dp))) {
                    // Converts a fractional point into pixels for the current canvas size.
                    fun pt(o: Offset) = Offset(o.x * size.width, o.y * size.height)
                    // Each segment joins two consecutive points, so a one-point route draws only
                    // its dot.
                    for (i in 1 until routePoints.size) drawLine(routeLineColor, pt(routePoints[i - 1]), pt(routePoints[i]), 7f, cap = StrokeCap.Round)
                    routePoints.forEach { drawCircle(routeDotColor, 6f, pt(it)) }
                }
                Text("本地模拟模式只记录训练数据，不改变系统定位，也不会控制其他应用。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { running = !running }, modifier = Modifier.weight(1f)) { Icon(if (running) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, null); Text(if (running) "暂停" else "开始") }
                    OutlinedButton(onClick = {
                        val km = max(distanceKm, 0.01)
                        val secs = max(seconds, 1)
                        records = listOf(RunRecord(System.currentTimeMillis() - seconds * 1000L, km, secs, (secs / 60.0) / km, routePoints.map { it.x to it.y })) + records
                        running = false; seconds = 0; distanceKm = 0.0; routePoints = listOf(Offset(0.12f, 0.68f))
                    }, modifier = Modifier.weight(1f)) { Icon(Icons.Outlined.Stop, null); Text("结束保存") }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.History, null, tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(8.dp)); Text("训练记录", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }
        // Durations here are not zero-padded, so 65 s shows as 1′5″.
        AnimatedVisibility(records.isNotEmpty()) { LazyColumn(Modifier.animateContentSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(records) { record -> GlassSurface(quality, Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { Text(SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()).format(record.startedAt), fontWeight = FontWeight.SemiBold); Text("${String.format(Locale.US, "%.2f", record.distanceKm)} km · ${record.durationSeconds / 60}′${record.durationSeconds % 60}″", color = MaterialTheme.colorScheme.onSurfaceVariant) } } } } }
        // Shown only for an empty list, while the AnimatedVisibility above covers the non-empty
        // case.
        if (records.isEmpty()) Text("完成一次模拟后，记录会显示在这里。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Stacks a bold value above a smaller, muted label, centred horizontally.
 */
@Composable
private fun Metric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}
