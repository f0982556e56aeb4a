/*
 * Checks ScheduleRepository's imports, notes, timetable archive and schema migration against the
 * app's on-device database under Robolectric. Each test builds its own repository on the fresh
 * application, fills it from the built-in sample or from the one-line text format in line, and
 * reads back through getAllCourses, the courses and notes flows, and getMeta. The last two tests
 * go underneath the repository: one reopens the database file with the app's encrypted open-helper
 * factory, and the other writes a version-1 schema with plain SQLite so that the repository's
 * first read has to migrate it.
 */
package com.velvatro.app.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.db.ClassNoteDatabase
import com.velvatro.app.data.db.EncryptedDatabase
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportedCourse
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.data.repo.ScheduleRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScheduleRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()
    // Not ScheduleRepository.get: its process-wide instance would keep the first test's application.
    private val repo = ScheduleRepository(app)
    /**
     * One course in the line format; "(3-4节)" becomes periods 3 to 4 and "1-7周(单)" becomes weeks
     * 1, 3, 5 and 7, as lineFormatTextImports asserts.
     */
    private val line = "星期三 电路原理/(3-4节)1-7周(单)/电气楼305/张老师/电气263/45"

    @Test
    fun importSampleFillsTablesAndCoursesFlowEmitsThem() = runBlocking {
        val result = repo.importSample()
        val courses = repo.courses.first()
        // The count in the import result must equal what the courses flow emits.
        assertEquals(result.courses.size, courses.size)
        assertTrue(courses.size >= 3)
        assertEquals("电气263", repo.getMeta()!!.className)
    }

    @Test
    fun lineFormatTextImports() = runBlocking {
        // The header line before the course supplies the term's meta, including the 19 total weeks
        // asserted below.
        repo.importSchedule("2025-2026学年第一学期 班级：电气263 共19周\n$line")
        val course = repo.getAllCourses().single()
        assertEquals(listOf("电路原理", "电气楼305", "张老师"), listOf(course.name, course.location, course.teacher))
        assertEquals(listOf(3, 3, 4), listOf(course.dayOfWeek, course.startPeriod, course.endPeriod))
        assertEquals(listOf(1, 3, 5, 7), course.weekList())
        assertEquals(19, repo.getMeta()!!.totalWeeks)
    }

    @Test
    fun appendKeepsOldCoursesReplaceDropsThemUnlessANotePointsAtThem() = runBlocking {
        repo.importSample()
        val before = repo.getAllCourses()
        repo.importSchedule(line)
        // Appending adds the new course and keeps the sample's courses.
        assertEquals(before.size + 1, repo.getAllCourses().size)
        repo.importSchedule(line)
        assertEquals("same course is not added twice", before.size + 1, repo.getAllCourses().size)

        val noted = before.first()
        repo.saveNote(NoteEntity(courseId = noted.id, title = "t", content = "c"))
        // Replace drops the earlier courses except the one a note points at, which is kept but
        // disabled.
        repo.importSchedule(line, replace = true)
        val after = repo.getAllCourses()
        // Sorting on !enabled puts the enabled new course ahead of the kept, disabled one.
        assertEquals(listOf("电路原理", noted.name), after.sortedBy { !it.enabled }.map { it.name })
        assertFalse(after.single { it.id == noted.id }.enabled)
    }

    @Test
    fun replaceKeepsTwoCoursesThatDifferOnlyInTheirWeeks() = runBlocking {
        repo.importSchedule(line)
        // The two lines differ only in their weeks, and replace keeps both instead of treating
        // them as one course; sorting by first week fixes the order for the comparison.
        repo.importSchedule("$line\n星期三 电路原理/(3-4节)9-16周/电气楼305/张老师/电气263/45", replace = true)
        assertEquals(listOf(listOf(1, 3, 5, 7), (9..16).toList()), repo.getAllCourses().map { it.weekList() }.sortedBy { it.first() })
    }

    @Test
    fun todayCoursesLeaveDisabledCoursesOut() = runBlocking {
        // Uses the real current weekday so both courses fall on today; week 1 is passed to
        // todayCourses explicitly.
        val today = LocalDate.now().dayOfWeek.value
        repo.saveCourse(CourseEntity(name = "A", dayOfWeek = today, weeksCsv = "1"))
        // saveCourse returns the new id, which is used to disable course B.
        repo.setCourseEnabled(repo.saveCourse(CourseEntity(name = "B", dayOfWeek = today, weeksCsv = "1")), false)
        assertEquals(listOf("A"), repo.todayCourses(1).map { it.name })
    }

    @Test
    fun noteSavesListsAndDeletesAndGoesWithItsCourse() = runBlocking {
        repo.importSchedule(line)
        val course = repo.getAllCourses().single()
        // saveNote returns the new note's id, which deleteNote uses below.
        val id = repo.saveNote(NoteEntity(courseId = course.id, title = "实验", content = "带万用表"))
        assertEquals("带万用表", repo.notesForCourse(course.id).first().single().content)
        repo.deleteNote(id)
        assertTrue(repo.notes.first().isEmpty())
        repo.saveNote(NoteEntity(courseId = course.id, title = "x"))
        // Deleting the course also removes the notes attached to it.
        repo.deleteCourse(course.id)
        assertTrue(repo.notes.first().isEmpty())
    }

    @Test
    fun newTimetableArchivesTheOldOneAndRestoreSwapsBack() = runBlocking {
        repo.importSample()
        val old = repo.getAllCourses().map { it.name }.toSet()
        val options = ImportOptions("2026春", LocalDate.of(2026, 3, 2), 18, className = "电气263", major = "电气")
        val summary = repo.importConfirmedTimetable(listOf(ImportedCourse("数字电路", "周老师", "电气楼101", 2, 1, 2, listOf(1, 2), "2026春")),
            options, "test", true)
        // On failure the summary text itself is shown as the assertion message.
        assertTrue(summary, summary.startsWith("新课表已保存"))
        assertEquals(listOf("数字电路"), repo.getEnabledCourses().map { it.name })
        assertEquals("2026春" to "电气263", repo.getMeta()!!.let { it.semester to it.className })

        // The first restore brings back the archived sample; a second restore swaps again to the
        // new timetable, so the archive always holds whichever timetable was replaced.
        repo.restoreTimetableArchive()
        assertEquals(old, repo.getEnabledCourses().map { it.name }.toSet())
        repo.restoreTimetableArchive()
        assertEquals(listOf("数字电路"), repo.getEnabledCourses().map { it.name })
    }

    @Test
    fun metaSurvivesReopeningTheDatabase() = runBlocking {
        repo.saveMeta(ScheduleMetaEntity(className = "电气263", schoolName = "某大学"))
        // The app's database is closed so the same file can be opened by a separate Room instance
        // built with the same encrypted helper factory.
        app.database.close()
        val reopened = Room.databaseBuilder(app, ClassNoteDatabase::class.java, "classnote.db")
            .openHelperFactory(EncryptedDatabase.factory(app)).build()
        assertEquals("某大学", reopened.scheduleMetaDao().get()!!.schoolName)
        reopened.close()
    }

    @Test
    fun versionOneFileIsMigrated() = runBlocking {
        // The file is written before the repository's first read, so that read opens this file and
        // migrates it.
        val file = app.getDatabasePath("classnote.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE `courses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `teacher` TEXT NOT NULL, `location` TEXT NOT NULL, `classes` TEXT NOT NULL, `dayOfWeek` INTEGER NOT NULL, `startPeriod` INTEGER NOT NULL, `endPeriod` INTEGER NOT NULL, `weeksCsv` TEXT NOT NULL, `weeksSpec` TEXT NOT NULL, `colorArgb` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `semester` TEXT NOT NULL, `sortKey` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
            execSQL("CREATE TABLE `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `courseId` INTEGER NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `photoFilesJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
            execSQL("CREATE INDEX `index_notes_courseId` ON `notes` (`courseId`)")
            execSQL("CREATE TABLE `schedule_meta` (`id` INTEGER NOT NULL, `semester` TEXT NOT NULL, `className` TEXT NOT NULL, `major` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT NOT NULL, `totalWeeks` INTEGER NOT NULL, `otherCourses` TEXT NOT NULL, `sourceFormat` TEXT NOT NULL, `currentWeekOverride` INTEGER, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            // A single meta row in the version-1 columns, which have no schoolName.
            execSQL("INSERT INTO schedule_meta VALUES (1, '2025秋', '电气263', '', '2025-09-01', '', 19, '', '', NULL, 0)")
            // Marks the file as schema version 1, so Room migrates it on open.
            version = 1
            close()
        }
        val meta = repo.getMeta()!!
        // The migrated row keeps its class name, and the new schoolName column is filled with an
        // empty string.
        assertEquals(listOf("电气263", ""), listOf(meta.className, meta.schoolName))
    }
}
