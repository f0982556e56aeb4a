/*
 * Exercises CloudApi, CloudSync, CloudSession and the class and school-timetable sync helpers
 * against the in-process stub server, which setUp starts before each test. signIn keeps the login
 * page's order of token, snapshot, attach and then session. clearDevice empties the local tables,
 * the cloud data store and the session, so a later sign-in behaves like a new phone. Tests then
 * change data locally, or write a changed schedule straight to the server with an
 * expectedRevision, and check what the next sync or restore leaves in the repository.
 */
package com.velvatro.app.data.cloud

import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportedCourse
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.NoteEntity
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()
    /**
     * A non-default colour and a gap in the weeks let the round-trip tests detect lost fields.
     */
    private val course = CourseEntity(name = "线性代数", teacher = "周老师", location = "D402", dayOfWeek = 2, startPeriod = 3, endPeriod = 4,
        weeksCsv = "1,2,3,5", colorArgb = 0xFF3366CC.toInt())

    @Before fun setUp() {
        ClassNoteServer.forTests()
    }

    /** Signs in as the login page does: token, snapshot, attach, then the session. */
    private suspend fun signIn(user: String = "student", password: String = "classnote-2026"): String {
        val token = CloudApi.login(user, password)
        val snapshot = CloudApi.snapshot(token)
        CloudSync(app).attach(snapshot)
        // The session is saved only after attach has placed the account's data.
        CloudSession(app).save(user, token, snapshot.getJSONObject("user").getString("id"))
        return token
    }

    /** Another phone: nothing local, no session. */
    private suspend fun clearDevice() {
        app.database.noteDao().clearAll(); app.database.courseDao().clearAll(); app.database.scheduleMetaDao().clearAll()
        SecureStore(app, "cloud_data_secure").clear()
        CloudSession(app).clear()
    }

    /**
     * The server's schedule revision, which stays 0 until a push arrives.
     */
    private suspend fun remoteRevision(token: String) = CloudApi.call("/api/me/schedule", token = token).getLong("revision")

    @Test fun wrongPasswordShowsTheServersError() {
        val error = assertThrows(CloudException::class.java) { runBlocking { CloudApi.login("student", "not the password") } }
        // The server's own message and its status 401 reach the caller through CloudException.
        assertEquals("用户名或密码错误", error.message)
        assertEquals(401, error.status)
    }

    @Test fun attachSeedsTheSelectedClassScheduleWhenNothingIsLocal() = runBlocking {
        // The class is chosen before the first sign-in, so attach seeds its schedule into the
        // empty local database.
        CloudApi.selectClass(CloudApi.login("student", "classnote-2026"), "c-1")
        signIn()
        assertEquals(listOf("高等数学", "大学英语", "数据结构"), app.repository.getAllCourses().map { it.name })
        assertEquals("u-1001", CloudSession(app).userId)
    }

    @Test fun anotherAccountArchivesTheOwnersTimetableAndGetsItBackOnReturn() = runBlocking {
        signIn()
        app.repository.saveCourse(course)
        CloudSession(app).clear()
        signIn("admin", "classnote-admin")
        // Signing in as another account moves the owner's course aside, leaving the local list
        // empty, and the owner's next sign-in brings it back.
        assertTrue(app.repository.getAllCourses().isEmpty())
        CloudSession(app).clear()
        signIn()
        assertEquals(listOf("线性代数"), app.repository.getAllCourses().map { it.name })
    }

    @Test fun aLocalEditIsPushedInTheBackgroundAndPulledOntoACleanPhone() = runBlocking {
        val token = signIn()
        app.repository.saveCourse(course)
        // The push runs in the background after saveCourse, so the revision is polled up to 100
        // times at 100 ms, about 10 seconds, until it leaves 0.
        repeat(100) { if (remoteRevision(token) == 0L) delay(100) }
        assertEquals(1L, remoteRevision(token))
        clearDevice()
        signIn()
        val pulled = app.repository.getAllCourses().single()
        assertEquals(listOf("线性代数", "D402", "1,2,3,5"), listOf(pulled.name, pulled.location, pulled.weeksCsv))
        // The colour must survive the push and pull unchanged.
        assertEquals(0xFF3366CC.toInt(), pulled.colorArgb)
    }

    @Test fun bothSidesChangedIsAConflictUntilTheUserPicksTheCloud() = runBlocking {
        val token = signIn()
        app.repository.saveCourse(course)
        // Pushing first puts both sides at revision 1.
        CloudSync(app).syncSchedule(token)
        val other = JSONObject(CloudSync(app).scheduleJson().toString())
        other.getJSONArray("entries").getJSONObject(0).put("location", "E101")
        // Acting as another device, the test writes a location change at expectedRevision 1, so
        // the server moves ahead while a local teacher edit is pending.
        CloudApi.call("/api/me/schedule", "PUT", JSONObject().put("schedule", other).put("expectedRevision", 1).put("requestId", "phone-2"), token)
        app.repository.saveCourse(app.repository.getAllCourses().single().copy(teacher = "吴老师"))
        assertTrue(CloudSync(app).syncSchedule(token).contains("另一设备"))
        // Choosing "cloud" keeps the server's version: the location E101 wins and the local
        // teacher edit is dropped.
        CloudSync(app).syncSchedule(token, "cloud")
        val kept = app.repository.getAllCourses().single()
        assertEquals(listOf("E101", "周老师"), listOf(kept.location, kept.teacher))
    }

    @Test fun aCourseMovedOnAnotherPhoneAndACopyAddedInItsOldPlaceArePulledAsTwo() = runBlocking {
        val token = signIn()
        app.repository.saveCourse(course)
        CloudSync(app).syncSchedule(token)
        val other = JSONObject(CloudSync(app).scheduleJson().toString())
        val entries = other.getJSONArray("entries")
        // The copy keeps the old location D402 under a new id while the original entry moves to
        // E101, so the pull must keep them as two courses and not match the copy to the local one.
        val copy = JSONObject(entries.getJSONObject(0).toString()).put("id", "added-on-phone-2")
        entries.getJSONObject(0).put("location", "E101")
        other.put("entries", JSONArray().put(copy).put(entries.getJSONObject(0)))
        CloudApi.call("/api/me/schedule", "PUT", JSONObject().put("schedule", other).put("expectedRevision", 1).put("requestId", "phone-2"), token)
        assertEquals("已从云端更新个人课表", CloudSync(app).syncSchedule(token))
        assertEquals(listOf("D402", "E101"), app.repository.getAllCourses().map { it.location }.sorted())
    }

    @Test fun aBackedUpNoteComesBackAndATombstoneDeletesIt() = runBlocking {
        val token = signIn()
        val id = app.repository.saveNote(NoteEntity(title = "极限", content = "ε-δ"))
        // backup reports 1 for the single note it uploaded.
        assertEquals(1, CloudSync(app).backup(token))
        app.repository.deleteNote(id)
        // Restoring from the snapshot's privateData brings back the note that was deleted locally.
        assertEquals(1, CloudSync(app).restore(CloudApi.snapshot(token).getJSONObject("privateData")))
        val restored = app.database.noteDao().getAll().single()
        assertEquals("ε-δ", restored.content)
        // The tombstone recorded here is uploaded by the next backup.
        CloudSync(app).markDeleted(restored.id)
        CloudSync(app).backup(token)
        // The tombstone outranks the older copy this device (like any other) still holds.
        CloudSync(app).restore(CloudApi.snapshot(token).getJSONObject("privateData"))
        assertTrue(app.database.noteDao().getAll().isEmpty())
    }

    @Test fun joiningAnAcademicClassPostsItAndTheSnapshotShowsIt() = runBlocking {
        val token = signIn()
        assertEquals("已加入：示例理工大学 · 软件工程2301", AcademicClassSync.enqueue(app, "示例理工大学", "软件工程2301"))
        // Joining with a signed-in session posts at once, so the next snapshot already shows class
        // c-1; flush afterwards returns null.
        assertEquals("c-1", CloudApi.snapshot(token).getJSONObject("user").getString("classId"))
        assertNull(AcademicClassSync.flush(app, token))
    }

    @Test fun anImportedTimetableGoesToTheSchoolLibraryOnceByContent() = runBlocking {
        val token = signIn()
        val courses = listOf(ImportedCourse("电路原理", "张老师", "电气楼305", 3, 3, 4, listOf(1, 3, 5), "2026-1"))
        val options = ImportOptions("2026-1", LocalDate.of(2026, 9, 7), schoolName = "示例理工大学", className = "电气263")
        assertEquals("课表已作为独立版本上传至学校课表库。", SchoolTimetableSync.enqueue(app, courses, options))
        // Uploading identical content again adds only a reference, so the listing below finds a
        // single timetable.
        assertEquals("课表内容相同，已新增一条上传引用。", SchoolTimetableSync.enqueue(app, courses, options))
        val listed = CloudApi.call("/api/schools/timetables?schoolName=" + URLEncoder.encode("示例理工大学", "UTF-8"), token = token).getJSONArray("timetables")
        assertEquals(1, listed.length())
        val entries = CloudApi.call("/api/schools/timetables/${listed.getJSONObject(0).getString("id")}", token = token)
            .getJSONObject("schedule").getJSONArray("entries")
        // The stored schedule holds one entry per period, so the course spanning periods 3 to 4
        // comes back as two entries.
        assertEquals(listOf(3, 4), (0 until entries.length()).map { entries.getJSONObject(it).getInt("period") })
    }
}
