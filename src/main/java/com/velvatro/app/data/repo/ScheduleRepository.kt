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
    private val db get() = (context.applicationContext as ClassNoteApp).database
    private val courseDao get() = db.courseDao()
    private val noteDao get() = db.noteDao()
    private val metaDao get() = db.scheduleMetaDao()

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
        courseDao.insert(course).also { notifyScheduleChanged(courseId = it) }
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
        // A null teacher becomes an empty string, which never overwrites an existing teacher.
        val teacherName = englishTeacher.orEmpty().trim()
        // Only courses whose name maps to a language tag are touched. With none, the early return
        // also skips the notification.
        val languageCourses = courseDao.getAll().filter { languageTag(it.name) != null }
        if (languageCourses.isEmpty()) return@mutateSchedule
        db.withTransaction {
            languageCourses.forEach { course ->
                val tag = languageTag(course.name)
                // The matching course is selected and the others are deselected. For example, with
                // subject "日语", a course named "大学日语" becomes selected and "大学英语" becomes
                // unselected. A null subject deselects every language course, because the tag of a
                // filtered course is never null.
                courseDao.update(course.copy(
                    selected = tag == subject,
                    teacher = if (teacherName.isNotBlank() && tag == subject) teacherName else course.teacher,
                ))
            }
        }
        notifyScheduleChanged()
    }

    private fun languageTag(name: String): String? {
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
        val result = ScheduleParser.parse(json)
        // A failed parse is returned unchanged, with no database write.
        if (!result.ok) return@mutateSchedule result

        val existingCourses = courseDao.getAll()
        // A parsed course counts as the same course when its name, weekday and start section match
        // an existing row. In that case the user's enabled, selected, color and note values carry
        // over.
        val newCourses = result.courses.map { course ->
            val existing = existingCourses.find { old ->
                old.name == course.name &&
                    old.dayOfWeek == course.dayOfWeek &&
                    old.startSection == course.startSection
            }
            // The id is reset to 0, so each parsed course is inserted as a new row and is not
            // keyed to any id from the JSON.
            course.copy(id = 0).let {
                if (existing != null) {
                    it.copy(
                        enabled = existing.enabled,
                        selected = existing.selected,
                        color = existing.color,
                        note = existing.note
                    )
                } else it
            }
        }

        db.withTransaction {
            // Without replace, the parsed courses are added alongside the existing ones.
            if (replace) courseDao.deleteAll()
            courseDao.insertAll(newCourses)
            val old = getMeta()
            // School, grade and class are cleared and the provider is set to COMPLETE_PROVIDER.
            // weeksJson and tomlJson are kept from the previous metadata, or are empty when there
            // was none.
            metaDao.upsert(
                ScheduleMetaEntity(
                    id = 1,
                    provider = ScheduleParser.COMPLETE_PROVIDER,
                    schoolName = "",
                    grade = "",
                    className = "",
                    weeksJson = old?.weeksJson.orEmpty(),
                    sectionTimesJson = ScheduleParser.sectionTimesToJson(result.sectionTimes),
                    tomlJson = old?.tomlJson.orEmpty(),
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
        notifyScheduleChanged(fromCloud)
        result
    }

    /** 在一个事务中保存确认导入的课程与元数据。 */
    suspend fun importConfirmedTimetable(
        imported: List<ImportedCourse>, options: ImportOptions, source: String, createNew: Boolean,
    ): String = CloudSync.mutateSchedule {
        // The profile comes from the first imported course, so an empty list throws
        // NoSuchElementException before any write.
        val profile = imported.first().profile
        // When added to an existing timetable (createNew false), every new course starts disabled,
        // so the current timetable looks unchanged until the user enables them.
        val importedCourses = imported.flatMap { course ->
            course.toEntities(options).map { if (createNew) it else it.copy(enabled = false) }
        }
        db.withTransaction {
            if (createNew) courseDao.deleteAll()
            courseDao.insertAll(importedCourses)
            metaDao.upsert(ScheduleMetaEntity(
                id = 1, provider = source,
                schoolName = profile.schoolName.trim(), grade = profile.grade.trim(), className = profile.className.trim(),
                weekCount = profile.maxWeek.coerceAtLeast(1),
                termStartDate = profile.termStartDate, scheduleWeekOffset = profile.scheduleWeekOffset,
                weeksJson = timetableWeeksToJson(profile.disabledWeeks), sectionTimesJson = "",
                tomlJson = "", updatedAt = System.currentTimeMillis(),
            ))
        }
        notifyScheduleChanged()
        // The returned summary uses the untrimmed profile strings, while the stored metadata uses
        // trimmed ones.
        JSONObject().apply {
            put("provider", source); put("schoolName", profile.schoolName); put("grade", profile.grade)
            put("className", profile.className); put("maxWeek", profile.maxWeek); put("currentWeek", profile.currentWeek)
            put("termStartMonday", profile.termStartDate); put("timeMode", options.timeMode)
            put("fixedBreakDays", options.fixedBreakDays); put("flexibleBoundaryMode", options.flexibleBoundaryMode)
            put("microSlotMinutes", options.microSlotMinutes); put("flexibleFirstStart", options.flexibleFirstStart)
            put("flexibleStartHalfStep", options.flexibleStartHalfStep); put("flexibleCourseMinutes", options.flexibleCourseMinutes)
            put("flexibleBreakMinutes", options.flexibleBreakMinutes); put("flexibleEvenLastSection", options.flexibleEvenLastSection)
            put("disabledWeeks", timetableWeeksToJson(profile.disabledWeeks)); put("courses", JSONArray().apply { imported.forEach { put(it.toJson()) } })
        }.toString()
    }

    private fun timetableArchiveFile(): File {
        // The archive name is the SHA-256 hex of the signed-in user id, or of "local" when signed
        // out. This gives each account its own 64-character file name.
        val account = CloudSession(context).getUserId() ?: "local"
        val key = MessageDigest.getInstance("SHA-256").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "timetable-archives/$key.enc").apply { parentFile?.mkdirs() }
    }

    /** 把课程和元数据写入当前账号的课表留档文件。 */
    private suspend fun saveTimetableArchive(courses: List<CourseEntity>, meta: ScheduleMetaEntity?) = withContext(Dispatchers.IO) {
        // The JSON is run through PrivateFiles.text before writing, and restore reads it back with
        // PrivateFiles.text(file). The write replaces any archive already in the file.
        timetableArchiveFile().writeText(PrivateFiles.text(JSONObject().apply {
            put("savedAt", System.currentTimeMillis())
            put("courses", JSONArray().apply {
                courses.forEach { course ->
                    put(JSONObject().apply {
                        put("courseName", course.name); put("dayOfWeek", course.dayOfWeek)
                        put("startSection", course.startSection); put("endSection", course.endSection)
                        put("startTime", course.startTime); put("endTime", course.endTime)
                        put("location", course.location); put("teacher", course.teacher)
                        put("courseCode", course.courseCode); put("programClass", course.programClass)
                        put("semester", course.semester); put("weeksJson", course.weeksJson)
                        put("enabled", course.enabled); put("selected", course.selected)
                        put("color", course.color); put("note", course.note)
                    })
                }
            })
            // A missing metadata row is stored as JSON null.
            put("meta", meta?.let {
                JSONObject().apply {
                    put("provider", it.provider); put("schoolName", it.schoolName); put("grade", it.grade)
                    put("className", it.className); put("weekCount", it.weekCount)
                    put("termStartDate", it.termStartDate); put("scheduleWeekOffset", it.scheduleWeekOffset)
                    put("weeksJson", it.weeksJson); put("sectionTimesJson", it.sectionTimesJson)
                }
            } ?: JSONObject.NULL)
        }))
    }

    /** 从留档恢复课表；恢复前当前课表会重新留档，写入失败时把原留档写回。 */
    suspend fun restoreTimetableArchive(): String = CloudSync.mutateSchedule {
        val file = timetableArchiveFile()
        // Throws IllegalArgumentException with this message when the current account has no
        // archive file.
        require(file.exists()) { "当前账号没有新建前的课表留档" }
        // The archive is fully read into raw before saveTimetableArchive overwrites the same file
        // with the current timetable.
        val raw = withContext(Dispatchers.IO) { PrivateFiles.text(file) }
        val archive = JSONObject(raw)
        val courses = archive.getJSONArray("courses")
        val meta = archive.getJSONObject("meta")
        val currentCourses = courseDao.getAll(); val currentMeta = metaDao.get()
        // Taking the current timetable as the new archive first makes a restore reversible:
        // restoring again swaps back.
        saveTimetableArchive(currentCourses, currentMeta)
        // Any missing field or database error rolls back the transaction and lands in the catch
        // below.
        try {
            db.withTransaction {
                courseDao.deleteAll()
                repeat(courses.length()) {
                    val course = courses.getJSONObject(it)
                    courseDao.insert(CourseEntity(
                        name = course.getString("courseName"), dayOfWeek = course.getInt("dayOfWeek"),
                        startSection = course.getInt("startSection"), endSection = course.getInt("endSection"),
                        startTime = course.getString("startTime"), endTime = course.getString("endTime"),
                        location = course.getString("location"), teacher = course.getString("teacher"),
                        courseCode = course.getString("courseCode"), programClass = course.getString("programClass"),
                        semester = course.getString("semester"),
                        weeksJson = course.getString("weeksJson"), enabled = course.getBoolean("enabled"),
                        selected = course.getBoolean("selected"), color = course.getInt("color"), note = course.getString("note"),
                    ))
                }
                metaDao.upsert(ScheduleMetaEntity(
                    provider = meta.getString("provider"), schoolName = meta.getString("schoolName"),
                    grade = meta.getString("grade"), className = meta.getString("className"),
                    weekCount = meta.getInt("weekCount"), termStartDate = meta.getString("termStartDate"),
                    scheduleWeekOffset = meta.getInt("scheduleWeekOffset"), weeksJson = meta.getString("weeksJson"),
                    sectionTimesJson = meta.getString("sectionTimesJson"), updatedAt = System.currentTimeMillis(),
                ))
            }
        } catch (error: Exception) {
            // NonCancellable ensures the old archive text is written back even if the coroutine is
            // being cancelled, so the archive is not lost. The error is then rethrown to the
            // caller.
            withContext(NonCancellable + Dispatchers.IO) {
                file.writeText(raw)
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
        return coursesOnDay(today).filter { it.weekList().contains(week) }
    }

    /** 当前教学周（1-based）。开学日期之前仍为 1，格式异常不崩溃。 */
    suspend fun currentWeek(): Int {
        val tts = metaDao.get() ?: return 1
        // A positive override wins outright. An override of zero or below falls through to the
        // date calculation.
        tts.currentWeekOverride?.takeIf { it > 0 }?.let { return it }
        val start = tts.startDate
        // A blank or unparseable start date yields week 1 rather than throwing.
        if (start.isNullOrBlank() || runCatching { LocalDate.parse(start) }.isFailure) return 1
        val startDate = LocalDate.parse(start)
        val days = ChronoUnit.DAYS.between(startDate, LocalDate.now()).toInt()
        // Days before the start count as week 1. Otherwise the week is whole weeks plus one, so
        // day 0 to 6 gives 1 and day 15 gives 15 / 7 + 1 = 3.
        return if (days < 0) 1 else days / 7 + 1
    }

    /** 刷新桌面小部件；本地改动还会通知云同步。 */
    private fun notifyScheduleChanged(fromCloud: Boolean = false, courseId: Long? = null) {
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
