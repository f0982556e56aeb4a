/*
 * Provides the app's single access point for courses, schedule metadata and notes, all stored
 * through the Room database held by ClassNoteApp. Reads are either Room Flows created once at
 * construction or one-shot suspend queries. Every course or metadata write runs inside
 * CloudSync.mutateSchedule and ends with notifyScheduleChanged, which refreshes the home-screen
 * widget and, for local edits, tells CloudSync what changed. Imports and archive restores batch
 * their deletes and inserts in db.withTransaction so observers never see a half-written timetable.
 * One instance is shared per process through get().
 */
package com.velvatro.app.data.repo

import android.content.Context

import androidx.room.withTransaction

import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportedCourse
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.data.parser.ScheduleParser
import com.velvatro.app.util.PrivateFiles
import com.velvatro.app.widget.ScheduleWidgetUpdater

import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import org.json.JSONArray
import org.json.JSONObject

/** 课表与笔记的统一数据入口。 */
class ScheduleRepository(private val context: Context) {
    /**
     * Getters re-resolve the database on every access. The cast throws ClassCastException if the
     * application is not ClassNoteApp.
     */
    internal val db get() = (context.applicationContext as ClassNoteApp).database
    internal val courseDao get() = db.courseDao()
    internal val noteDao get() = db.noteDao()
    internal val metaDao get() = db.scheduleMetaDao()

    @Volatile
    private var photosMigrated = false

    val courses: Flow<List<CourseEntity>> = courseDao.observeAll()
    val enabledCourses: Flow<List<CourseEntity>> = courseDao.observeEnabled()
    val meta: Flow<ScheduleMetaEntity?> = metaDao.observe()
    val notes: Flow<List<NoteEntity>> = noteDao.observeAll()
    fun notesForCourse(courseId: Long): Flow<List<NoteEntity>> = noteDao.observeByCourse(courseId)

    /** 笔记照片目录；首次调用时把目录中旧的明文 jpg 文件加密。 */
    @Synchronized
    fun photoDir(): File {
        val file = File(context.filesDir, "note_photos"); file.mkdirs()
        // Every plain .jpg file already in the directory is passed to PrivateFiles.encrypt before
        // the flag flips, so later calls skip the scan.
        if (!photosMigrated) {
            file.listFiles()?.filter { it.isFile && it.extension == "jpg" }?.forEach(PrivateFiles::encrypt)
            photosMigrated = true
        }
        return file
    }
    fun parsePhotos(json: String): List<String> {
        // A blank string is treated as an empty array. Any parse or element error returns an empty
        // list instead of throwing, so bad stored data shows as no photos.
        return try {
            val array = org.json.JSONArray(if (json.isBlank()) "[]" else json)
            buildList { repeat(array.length()) { add(array.getString(it)) } }
        } catch (e: Exception) {
            emptyList()
        }
    }
    fun photosToJson(files: List<String>): String = org.json.JSONArray().apply { files.forEach { put(it) } }.toString()

    suspend fun getCourse(id: Long) = courseDao.getById(id)
    suspend fun getAllCourses() = courseDao.getAll()
    suspend fun getEnabledCourses() = courseDao.getEnabled()
    suspend fun getMeta() = metaDao.get()

    /**
     * Returns the row id from insert, and that same id is sent to notifyScheduleChanged as the
     * changed course.
     */
    suspend fun saveCourse(course: CourseEntity): Long = CloudSync.mutateSchedule {
        saveCourseRow(course)
    }

    suspend fun deleteCourse(id: Long) = CloudSync.mutateSchedule {
        // Notes are removed before their course, so no note is left pointing at a deleted id.
        noteDao.deleteByCourse(id)
        courseDao.deleteById(id)
        notifyScheduleChanged(courseId = id)
    }

    suspend fun setCourseEnabled(id: Long, enabled: Boolean) = CloudSync.mutateSchedule {
        courseDao.setEnabled(id, enabled); notifyScheduleChanged(courseId = id)
    }

    suspend fun setCourseColor(id: Long, color: Int) = CloudSync.mutateSchedule {
        courseDao.updateColor(id, color); notifyScheduleChanged(courseId = id)
    }

    /** 对名称中含外语语种的课程应用语种筛选和英语老师；没有外语课时不做任何改动。 */
    suspend fun applyLanguageFilter(subject: String?, englishTeacher: String?) = CloudSync.mutateSchedule {
        db.withTransaction { applyLanguageFilter(subject.orEmpty(), "", englishTeacher.orEmpty()) }
        notifyScheduleChanged()
    }

    internal fun languageTag(name: String): String? {
        val value = name.trim()
        val languages = listOf(
            "英语" to listOf("英语", "English"), "日语" to listOf("日语", "Japanese"),
            "俄语" to listOf("俄语", "Russian"), "德语" to listOf("德语", "German"),
            "法语" to listOf("法语", "French"), "韩语" to listOf("韩语", "Korean"),
            "西班牙语" to listOf("西班牙语", "Spanish"),
        )
        // Matching ignores case and stops at the first language in list order, so "Business
        // English" yields "英语".
        return languages.firstOrNull { (_, keys) -> keys.any { value.contains(it, true) } }?.first
    }

    suspend fun saveMeta(metaEntity: ScheduleMetaEntity) = CloudSync.mutateSchedule {
        metaDao.upsert(metaEntity.copy(updatedAt = System.currentTimeMillis())); notifyScheduleChanged()
    }

    suspend fun saveNote(note: NoteEntity): Long {
        // Notes only get a fresh updatedAt. They skip mutateSchedule and notifyScheduleChanged, so
        // widget refresh and CloudSync notification do not happen here.
        return noteDao.insert(note.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun getNote(id: Long) = noteDao.getById(id)
    suspend fun getNotesForCourse(courseId: Long) = noteDao.getByCourse(courseId)
    suspend fun deleteNote(id: Long) { noteDao.deleteById(id) }

    /** 导入课表JSON。 @return 解析结果 */
    suspend fun importSchedule(json: String, replace: Boolean = false, fromCloud: Boolean = false): ScheduleParser.ParseResult = CloudSync.mutateSchedule(fromCloud) {
        importParsedSchedule(json, replace, fromCloud)
    }

    /** 在一个事务中保存确认导入的课程与元数据。 */
    suspend fun importConfirmedTimetable(
        courses: List<ImportedCourse>, options: ImportOptions, source: String, createNewSchedule: Boolean,
    ): String = CloudSync.mutateSchedule { importConfirmedTimetable(courses, createNewSchedule, options, source) }

    internal fun timetableArchiveFile(): File {
        // The archive name is the SHA-256 hex of the signed-in user id, or of "local" when signed
        // out. This gives each account its own 64-character file name.
        val account = CloudSession(context).userId ?: "local"
        val key = MessageDigest.getInstance("SHA-256").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "timetable-archives/$key.enc").apply { parentFile?.mkdirs() }
    }

    /** 从留档恢复课表；恢复前当前课表会重新留档，写入失败时把原留档写回。 */
    suspend fun restoreTimetableArchive(): String = CloudSync.mutateSchedule {
        val file = timetableArchiveFile()
        // Throws IllegalArgumentException with this message when the current account has no
        // archive file.
        require(file.exists()) { "当前账号没有新建前的课表留档" }
        // The archive is fully read into raw before saveTimetableArchive overwrites the same file
        // with the current timetable.
        val raw = withContext(Dispatchers.IO) { readRestoredArchive(file) }
        val archive = JSONObject(raw)
        val courses = archive.getJSONArray("courses")
        val meta = archive.getJSONObject("meta")
        val currentCourses = courseDao.getAll(); val currentMeta = metaDao.get()
        // Taking the current timetable as the new archive first makes a restore reversible:
        // restoring again swaps back.
        saveTimetableArchive(currentMeta, currentCourses)
        // Any missing field or database error rolls back the transaction and lands in the catch
        // below.
        try {
            db.withTransaction { restoreTimetableArchive(currentCourses, courses, meta) }
        } catch (error: Exception) {
            // NonCancellable ensures the old archive text is written back even if the coroutine is
            // being cancelled, so the archive is not lost. The error is then rethrown to the
            // caller.
            withContext(NonCancellable + Dispatchers.IO) {
                writeRestoredArchive(file, raw)
            }
            throw error
        }
        // Notes are not touched anywhere in the restore, which the returned message reports.
        notifyScheduleChanged()
        "课表已恢复，切换前课表也已留档；笔记保持保留。"
    }

    suspend fun importSample(): ScheduleParser.ParseResult {
        val json = context.assets.open("sample_schedule.json")
            .bufferedReader().use { it.readText() }
        // replace is true, so the sample replaces every existing course, while matching courses
        // keep their user settings.
        return importSchedule(json, true)
    }

    /** 指定星期的课程（1=周一）。 */
    suspend fun coursesOnDay(dayOfWeek: Int): List<CourseEntity> =
        courseDao.getByDay(dayOfWeek)

    /** 今天在指定周的课程。 */
    suspend fun todayCourses(week: Int): List<CourseEntity> {
        // java.time numbers Monday as 1 and Sunday as 7, the same convention as coursesOnDay.
        val today = LocalDate.now().dayOfWeek.value
        return coursesOnDay(today).filter { it.enabled && it.weekList().contains(week) }
    }

    /** 当前教学周（1-based）。开学日期之前仍为 1，格式异常不崩溃。 */
    suspend fun currentWeek(): Int {
        val meta = metaDao.get() ?: return 1
        // A positive override wins outright. An override of zero or below falls through to the
        // date calculation.
        meta.currentWeekOverride?.takeIf { it > 0 }?.let { return it }
        val start = meta.startDate
        // A blank or unparseable start date yields week 1 rather than throwing.
        if (start.isNullOrBlank() || runCatching { LocalDate.parse(start) }.isFailure) return 1
        val startDate = LocalDate.parse(start)
        val days = ChronoUnit.DAYS.between(startDate, LocalDate.now()).toInt()
        // Days before the start count as week 1. Otherwise the week is whole weeks plus one, so
        // day 0 to 6 gives 1 and day 15 gives 15 / 7 + 1 = 3.
        return if (days < 0) 1 else days / 7 + 1
    }

    /** 刷新桌面小部件；本地改动还会通知云同步。 */
    internal fun notifyScheduleChanged(fromCloud: Boolean = false, courseId: Long? = null) {
        // The widget is refreshed for every change, wherever it came from.
        ScheduleWidgetUpdater.requestUpdate(context)
        if (!fromCloud) {
            CloudSync.scheduleChanged(context, courseId)
        }
    }

    companion object {
        @Volatile
        private var instance: ScheduleRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists. The
         * second check inside synchronized stops two threads from creating separate instances.
         */
        fun get(context: Context): ScheduleRepository =
            instance ?: synchronized(this) {
                // Only the application context is stored, so an Activity passed in is never held
                // by the singleton.
                instance ?: ScheduleRepository(context.applicationContext)
                    .also { instance = it }
            }
    }
}
