/*
 * The import screen's state helpers: parse and invalidate, which every input listener and source
 * action beside ImportScreen goes through, the weekday label of the preview, and the small
 * accessors of the screen's states that those classes call.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvatro.app.data.importer.BellSlot
import com.velvatro.app.data.importer.ImportBatch
import com.velvatro.app.data.importer.ImportDateChoice
import com.velvatro.app.data.importer.ImportDates
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportValues
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.util.PeriodClock
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Parses [raw] with the form's settings and shows the result as a fresh preview. */
internal fun parse(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    batch: MutableState<ImportBatch?>,
    parsedOptions: MutableState<ImportOptions?>,
    selected: MutableState<Set<Int>>,
    acknowledged: MutableState<Boolean>,
    status: MutableState<String>,
    previewPage: MutableState<Int>,
    semester: MutableState<String>,
    startDate: MutableState<String>,
    weeks: MutableState<String>,
    major: MutableState<String>,
    meta: State<ScheduleMetaEntity?>,
    dateReason: MutableState<String>,
    context: Context,
    schoolName: MutableState<String>,
    className: MutableState<String>,
    identityEvidence: MutableState<String>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    raw: String,
) {
    if (readBusy(busy)) return
    scope.launch {
        setBusy(busy, true)
        invalidate(batch, parsedOptions, selected, acknowledged, status, previewPage)
        try {
            val (date, options, result) = withContext(Dispatchers.Default) {
                require(raw.isNotBlank()) { "请先粘贴课表内容或选择课表文件" }
                // A typed date is used as it is; a blank one is taken from the file, the current
                // schedule or the season.
                val date = startDate.value.trim().takeIf { it.isNotBlank() }?.let {
                    val monday = runCatching { LocalDate.parse(it) }.getOrElse { throw IllegalArgumentException("第一周日期格式应为 yyyy-MM-dd") }
                    ImportDateChoice(monday, "手动填写")
                } ?: ImportDates.resolve(raw, semester.value.trim(), meta.value?.startDate)
                val options = ImportOptions(
                    semesterId = semester.value.trim(),
                    startDate = date.monday,
                    totalWeeks = weeks.value.trim().toIntOrNull() ?: 0,
                    bells = (1..PeriodClock.COUNT).map { BellSlot(it, PeriodClock.start(context, it), PeriodClock.end(context, it)) },
                    schoolName = readSchoolName(schoolName).trim(),
                    className = readClassName(className).trim(),
                    major = major.value.trim(),
                )
                Triple(date, options, parseImport(raw, options))
            }
            startDate.value = date.monday.toString()
            dateReason.value = date.reason
            if (readSchoolName(schoolName).isBlank()) setSchoolName(schoolName, result.schoolName.take(100))
            if (readClassName(className).isBlank()) setClassName(className, result.className.take(80))
            identityEvidence.value = result.identityEvidence
            parsedOptions.value = options.copy(schoolName = readSchoolName(schoolName), className = readClassName(className))
            batch.value = result
            selected.value = result.courses.indices.toSet()
            setPreviewPage(previewPage, 0)
            setStatus(status, (listOf("识别到 ${result.courses.size} 门课程（来源：${result.source}）") + result.warnings).joinToString("\n"))
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            parseError.value = error.message ?: "课表解析失败"
        } finally {
            setBusy(busy, false)
        }
    }
}

/** Drops everything an earlier parse produced, so a changed input must be parsed again. */
internal fun invalidate(
    batch: MutableState<ImportBatch?>,
    parsedOptions: MutableState<ImportOptions?>,
    selected: MutableState<Set<Int>>,
    acknowledged: MutableState<Boolean>,
    status: MutableState<String>,
    previewPage: MutableState<Int>,
) {
    batch.value = null
    parsedOptions.value = null
    selected.value = emptySet()
    acknowledged.value = false
    status.value = ""
    previewPage.value = 0
}

/** Day text ("1", "周一", "monday" …) as a short Chinese weekday; unknown text stays as it is. */
internal fun translateDay(day: String): String =
    runCatching { "周" + "一二三四五六日"[ImportValues.day(day) - 1] }.getOrDefault(day)

internal fun setMode(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setChooseSchool(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAcknowledged(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun setEditing(state: MutableState<Int>, value: Int) { state.value = value }
internal fun setPreviewPage(state: MutableState<Int>, value: Int) { state.value = value }
internal fun readPreviewPage(state: MutableState<Int>): Int = state.value
internal fun readSelected(state: MutableState<Set<Int>>): Set<Int> = state.value
internal fun readParsedOptions(state: MutableState<ImportOptions?>): ImportOptions? = state.value
internal fun setText(state: MutableState<String>, value: String) { state.value = value }
internal fun readText(state: MutableState<String>): String = state.value
internal fun textValue(state: MutableState<String>): String = state.value
internal fun setStatus(state: MutableState<String>, value: String) { state.value = value }
internal fun setSemester(state: MutableState<String>, value: String) { state.value = value }
internal fun setWeeks(state: MutableState<String>, value: String) { state.value = value }
internal fun setMajor(state: MutableState<String>, value: String) { state.value = value }
internal fun setClassName(state: MutableState<String>, value: String) { state.value = value }
internal fun readClassName(state: MutableState<String>): String = state.value
internal fun setSchoolName(state: MutableState<String>, value: String) { state.value = value }
internal fun readSchoolName(state: MutableState<String>): String = state.value
internal fun schoolNameValue(state: MutableState<String>): String = state.value
