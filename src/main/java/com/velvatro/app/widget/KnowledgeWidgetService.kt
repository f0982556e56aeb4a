/*
 * The job KnowledgeWidget.requestRefresh schedules: fetches the card list once on an IO coroutine
 * and reports the job finished when the fetch ends, successful or not.
 */
package com.velvatro.app.widget

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class KnowledgeWidgetService : JobService() {
    private var work: Job? = null
    override fun onStartJob(params: JobParameters): Boolean {
        work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                try { KnowledgeWidget.refresh(applicationContext) } catch (e: Exception) { if (e is CancellationException) throw e }
            } finally { jobFinished(params, false) }
        }
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean { work?.cancel(); return true }
}
