/*
 * Exposes the course and note repository to the UI as StateFlows and runs user actions as
 * coroutines on viewModelScope. The repository's course and meta flows feed homeState together
 * with the locally held week and day, so any write through the repository updates the screens
 * without a manual refresh. Most actions post a one-shot message, which the UI clears with
 * consumeMessage. Note saves and deletions also drive cloud backup and deletion marking, and
 * refreshCloud pulls a remote snapshot for the active token.
 */
package com.velvatro.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.util.PeriodClock
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = (application as ClassNoteApp).repository

    /**
     * Both flows keep their upstream subscription for 5000 ms after the last collector leaves, so
     * a configuration change does not restart the queries. Until the first emission they read as
     * an empty list and null.
     */
    val courses = repo.courses.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val meta = repo.meta.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Holds 1 until the init coroutine replaces it with the repository's computed week.
     */
    private val _currentWeek = MutableStateFlow(1)
    val currentWeek: StateFlow<Int> = _currentWeek

    /**
     * Uses ISO weekday numbering, where Monday is 1 and Sunday is 7, the same range setDay
     * enforces.
     */
    private val _selectedDay = MutableStateFlow(LocalDate.now().dayOfWeek.value)
    val selectedDay: StateFlow<Int> = _selectedDay

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    /**
     * Holds the last cloud failure message, so refreshCloud does not toast the same error twice in
     * a row.
     */
    private var cloudError: String? = null
    /**
     * Overwrites any message the UI has not yet consumed, so only the latest one is shown.
     */
    private fun toast(msg: String) { _message.value = msg }
    fun consumeMessage() { _message.value = null }

    // Today's courses are picked by the actual weekday, not the selected day
    val homeState: StateFlow<HomeUiState> = combine(repo.courses, repo.meta, _currentWeek, _selectedDay) { list, meta, week, day ->
        val today = LocalDate.now().dayOfWeek.value
        // A course appears only if it is enabled, falls on today's weekday and lists the current
        // week. For example, on Wednesday (3) in week 5, a course with weeks 1 to 8 shows and one
        // with weeks 9 to 16 does not.
        val todayCourses = list.filter { it.enabled && it.dayOfWeek == today && it.weekList().contains(week) }
        HomeUiState(list, todayCourses, meta, week, day, false)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HomeUiState())

    init {
        viewModelScope.launch {
            if (repo.getAllCourses().isEmpty()) {
                importSample()
            }
            _currentWeek.value = repo.currentWeek()
        }
    }

    fun refreshWeek() {
        viewModelScope.launch { _currentWeek.value = repo.currentWeek() }
    }

    /**
     * Only a lower bound applies, so 0 or -3 becomes 1 while large values pass through unchanged.
     */
    fun setWeek(week: Int) { _currentWeek.value = week.coerceAtLeast(1) }
    /**
     * Clamped to the ISO weekday range, so 0 becomes 1 and 9 becomes 7.
     */
    fun setDay(day: Int) { _selectedDay.value = day.coerceIn(1, 7) }

    fun importText(raw: String, replace: Boolean = false) {
        viewModelScope.launch {
            val result = repo.importSchedule(raw, replace)
            // The week is re-read because imported term data can change the computed week.
            _currentWeek.value = repo.currentWeek()
            if (result.courses.isEmpty()) {
                toast("未能识别课表内容，请检查格式")
            } else {
                toast("已导入 ${result.courses.size} 条课程 · ${result.meta.className.ifBlank { "新课表" }}")
            }
        }
    }

    fun importSample() {
        viewModelScope.launch {
            val result = repo.importSample()
            _currentWeek.value = repo.currentWeek()
            toast("示例课表已导入：${result.courses.size} 条 · 电气263")
        }
    }

    fun saveCourse(course: CourseEntity) {
        viewModelScope.launch {
            repo.saveCourse(course)
            toast("课程已保存")
        }
    }

    fun deleteCourse(id: Long) {
        viewModelScope.launch {
            // The course's notes are marked deleted for cloud sync before the course itself is
            // removed.
            repo.getNotesForCourse(id).forEach { note ->
                CloudSync(getApplication()).markDeleted(note.id)
            }
            repo.deleteCourse(id)
            toast("课程已删除")
        }
    }

    fun setCourseEnabled(id: Long, enabled: Boolean) {
        viewModelScope.launch { repo.setCourseEnabled(id, enabled) }
    }

    fun setCourseColor(id: Long, color: Int) {
        viewModelScope.launch { repo.setCourseColor(id, color) }
    }

    fun updateColor(id: Long, color: Int) = setCourseColor(id, color)

    fun setCurrentWeekOverride(week: Int?) {
        viewModelScope.launch {
            // When no meta is stored, a default entity is used so the override can still be saved.
            val base = repo.getMeta() ?: ScheduleMetaEntity()
            repo.saveMeta(base.copy(currentWeekOverride = week))
            // A null week clears the override, and the week then falls back to the repository's
            // computed value.
            _currentWeek.value = week ?: repo.currentWeek()
        }
    }

    fun saveScheduleMeta(entity: ScheduleMetaEntity, onSaved: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val old = repo.getMeta()
                // Blank otherCourses or sourceFormat keep the stored values instead of erasing
                // them.
                val safe = entity.copy(
                    otherCourses = entity.otherCourses.ifBlank { old?.otherCourses.orEmpty() },
                    sourceFormat = entity.sourceFormat.ifBlank { old?.sourceFormat.orEmpty() },
                    updatedAt = System.currentTimeMillis()
                )
                repo.saveMeta(safe)
                _currentWeek.value = repo.currentWeek()
                toast("学期设置已保存")
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError("保存失败，请重试")
                toast("学期设置保存失败")
            }
        }
    }

    fun saveNote(id: Long, courseId: Long, title: String, content: String, photos: List<String>, onSaved: () -> Unit = {}, onSaveFailed: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // An id above 0 keeps the existing note's createdAt. An id of 0 stamps both times
                // with the current time.
                val old = if (id > 0) repo.getNote(id) else null
                repo.saveNote(NoteEntity(id, courseId, title, content, repo.photosToJson(photos), old?.createdAt ?: System.currentTimeMillis(), System.currentTimeMillis()))
                onSaved()
                toast(if (id == 0L) "笔记已创建" else "笔记已更新")
                val app = getApplication<Application>()
                val autoBackup = SecureStore(app, "cloud_data_secure").get("auto-backup") == "true"
                val token = if (autoBackup) CloudSession(app).token else null
                // Backup runs only when the flag is "true" and a token exists. A backup failure
                // has its own catch, so the local save still counts and only the toast changes.
                if (autoBackup && token != null) try { CloudSync(app).backup(token); toast("笔记已保存并备份到云端") } catch (e: CancellationException) { throw e } catch (e: Exception) { toast("本地已保存，云备份失败：${e.message ?: "请稍后重试"}") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onSaveFailed()
                toast("保存失败：${e.message ?: "请重试"}")
            }
        }
    }

    /** The workspace editor's save: the note it edits (or none for a new one) with the edited text. */
    fun saveNote(note: NoteEntity?, title: String, content: String) =
        saveNote(note?.id ?: 0L, note?.courseId ?: 0L, title, content, note?.let { parsePhotos(it.photoFilesJson) }.orEmpty())

    fun deleteNote(id: Long) {
        viewModelScope.launch {
            // The note is marked for cloud deletion before the local row is removed.
            CloudSync(getApplication()).markDeleted(id)
            repo.deleteNote(id)
            toast("笔记已删除")
        }
    }
    fun photoDir(): File = repo.photoDir()
    fun parsePhotos(json: String) = repo.parsePhotos(json)
    fun photosToJson(list: List<String>) = repo.photosToJson(list)

    fun getCourseFlow(): Flow<List<CourseEntity>> = repo.courses
    suspend fun getCourse(id: Long) = repo.getCourse(id)
    suspend fun getNote(id: Long) = repo.getNote(id)
    fun notesForCourse(courseId: Long): Flow<List<NoteEntity>> = repo.notesForCourse(courseId)
    fun allNotes(): Flow<List<NoteEntity>> = repo.notes

    /**
     * Maps periods 1 to 11 to their start times as strings.
     */
    fun periodTimes(): Map<Int, String> = (1..PeriodClock.COUNT).associateWith { PeriodClock.start(getApplication(), it).toString() }


    fun applyLanguageFilter(subject: String, englishTeacher: String?) {
        viewModelScope.launch {
            repo.applyLanguageFilter(subject, englishTeacher)
            toast("外语课程选择已保存")
        }
    }

    /**
     * Passes "all" as the subject.
     */
    fun filterEnglishTeacher(teacher: String?) = applyLanguageFilter("all", teacher)

    suspend fun refreshCloud(token: String) {
        try {
            val snapshot = CloudApi.snapshot(token)
            // If the session token changed during the download, the snapshot is dropped so it is
            // not attached to a different session.
            if (CloudSession(getApplication()).token != token) return
            CloudSync(getApplication()).attach(snapshot)
            // A missing "user" object or id throws and is handled by the catch below.
            CloudSession(getApplication()).bindOwner(token, snapshot.getJSONObject("user").getString("id"))
            CloudSync(getApplication()).syncSchedule(token)
            cloudError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Success resets cloudError to null, so the next failure is shown again even if its
            // text matches an earlier one.
            if (cloudError != e.message) toast(e.message ?: "云端同步失败，本地内容保留")
            cloudError = e.message
        }
    }

    /**
     * Fire-and-forget wrapper. Callers that need ordering can call the suspend refreshCloud
     * directly.
     */
    fun syncCloud(token: String) {
        viewModelScope.launch {
            refreshCloud(token)
        }
    }
}
