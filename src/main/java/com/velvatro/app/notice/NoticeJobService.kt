/*
 * Runs a background refresh of notices and then of app updates whenever the system starts this
 * job. Each refresh runs on an IO coroutine, and the job reports itself finished only after both
 * attempts end.
 */
package com.velvatro.app.notice

import android.app.job.JobParameters
import android.app.job.JobService
import com.velvatro.app.ui.update.AppUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NoticeJobService : JobService() {
    private var work: Job? = null
    override fun onStartJob(params: JobParameters): Boolean {
        // The coroutine handle is kept in work so that onStopJob can cancel it.
        work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Refresh failures are ignored; cancellation is rethrown.
                try { AppNotices.refresh(applicationContext) } catch (e: Exception) { if (e is CancellationException) throw e }
                // The update refresh still runs when the notice refresh fails, because each call
                // has its own try block.
                try { AppUpdates.refresh(applicationContext) } catch (e: Exception) { if (e is CancellationException) throw e }
            } finally { jobFinished(params, false) }
        }
        // Returning true tells the system that work continues off the main thread; the finally
        // block then calls jobFinished with no reschedule.
        return true
    }
    /**
     * Returning true asks the system to reschedule after a stop, and cancel makes both refreshes
     * stop.
     */
    override fun onStopJob(params: JobParameters): Boolean { work?.cancel(); return true }
}
