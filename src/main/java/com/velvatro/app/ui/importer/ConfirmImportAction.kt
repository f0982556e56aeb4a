/*
 * Runs the confirmed import. It closes the confirmation, then in a coroutine saves the selected
 * courses of the pending batch locally and enqueues class and school timetable sync, reporting
 * progress in the status state. The busy flag is true for the whole coroutine and is reset in
 * finally. The status text tells a failure before the local save apart from one after it, using
 * localStored.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.AcademicClassSync
import com.velvatro.app.data.cloud.SchoolTimetableSync
import com.velvatro.app.data.importer.ImportBatch
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.repo.ScheduleRepository
import com.velvatro.app.ui.AppViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmImportAction(
    private val scope: CoroutineScope,
    private val confirmState: MutableState<Boolean>,
    private val batchState: MutableState<ImportBatch?>,
    private val parsedOptionsState: MutableState<ImportOptions?>,
    private val repo: ScheduleRepository,
    private val vm: AppViewModel,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val selectedState: MutableState<Set<Int>>,
    private val newScheduleState: MutableState<Boolean>,
    private val statusState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = false
        // Nothing is launched without both a batch and parsed options, but the confirmation has
        // already been closed.
        val batch = batchState.value ?: return
        val parsed = parsedOptionsState.value ?: return

        scope.launch {
            busyState.value = true
            var localStored = false
            try {
                if (parsed.className.isBlank() || parsed.major.isBlank()) {
                    throw IllegalArgumentException("请选择专业并填写班级")
                }
                // selectedState holds batch indexes. For example, courses A, B and C with the
                // selection {0, 2} import A and C.
                val selectedCourses = batch.courses.filterIndexed { index, _ -> index in selectedState.value }
                val summary = repo.importConfirmedTimetable(
                    courses = selectedCourses,
                    options = parsed,
                    source = batch.source,
                    createNewSchedule = newScheduleState.value
                )
                // This is set right after the save, so later sync failures report the timetable as
                // already saved.
                localStored = true
                // Clearing the batch makes any later confirm return early instead of importing the
                // same batch again.
                batchState.value = null
                vm.refreshWeek()
                statusState.value = "$summary 正在同步班级与学校课表库…"
                val classStatus = AcademicClassSync.enqueue(context, parsed.schoolName, parsed.className, parsed.major)
                val schoolStatus = SchoolTimetableSync.enqueue(context, selectedCourses, parsed)
                statusState.value = "$summary\n$classStatus\n$schoolStatus"
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still cancels, and finally still
                // clears the busy flag.
                if (error is CancellationException) throw error
                statusState.value = if (localStored) {
                    "课表已保存，同步尚未完成：${error.message}"
                } else {
                    "保存失败：${error.message}"
                }
            } finally {
                busyState.value = false
            }
        }
    }
}
