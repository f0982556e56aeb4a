/*
 * Backs up one schedule change for one user. It first refreshes the offline planner copy, then
 * waits before uploading. It uploads only if the stored dirty marker still equals this job's
 * generation and the session still belongs to the same user.
 */
package com.velvatro.app.data.cloud

import android.content.Context
import com.velvatro.app.planner.PlannerOfflineStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Refreshes the offline planner copy, then uploads the schedule if this change is still the pending one. */
internal class ScheduleChangedJob(
    private val context: Context,
    private val userId: String,
    private val store: SecureStore,
    private val generation: String?,
) {
    suspend fun run() {
        val session = CloudSession(context)
        if (session.userId == userId) runCatching {
            PlannerOfflineStore.localSchedule(context, CloudSync(context).scheduleJson())
        }
        delay(1200)
        // A later change replaces the marker, so this older job stops here. A null generation
        // matches only an absent marker.
        if (store.get("schedule-dirty-$userId") != generation) return
        val token = session.token ?: return
        if (session.userId != userId) return
        try { CloudSync(context).syncSchedule(token) }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            // An existing status containing this marker is kept rather than overwritten by the
            // retry notice.
            if (session.userId == userId && !CloudSync.scheduleStatus.value.contains("冲突")) {
                CloudSync.scheduleStatus.value = "暂时无法备份，修改已保留在本机，联网后自动重试"
            }
        }
    }
}
