/*
 * Exercises the app's small on-device stores against Robolectric's file system: SecureStore's
 * named preferences, PrivateFiles' in-place sealing, PeriodClock's per-period class times, and
 * ScheduleFileReader's decoding of timetable file bytes. Each test works on the shared application
 * context. The PeriodClock tests rely on its default times, for example period 3 starting at 09:55
 * and period 2 at 08:55 after an empty restore.
 */
package com.velvatro.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.data.parser.ScheduleFileReader
import com.velvatro.app.util.PeriodClock
import com.velvatro.app.util.PrivateFiles
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LocalStoresTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun secureStoreSharesWritesByNameAndKeepsNoPlainText() {
        // Two instances opened with the same name share their data, while a differently named
        // store sees none of it.
        val a = SecureStore(app, "cloud_session_secure")
        a.put("token", "secret-token-123")
        val b = SecureStore(app, "cloud_session_secure")
        assertEquals("secret-token-123", b.get("token"))
        assertNull(SecureStore(app, "other").get("token"))
        // The backing preferences XML is read directly to show that the value is not stored as
        // plain text.
        val prefs = File(app.dataDir, "shared_prefs/cloud_session_secure.xml")
        assertFalse(prefs.readText().contains("secret-token-123"))
        // A removal through one instance is visible through the other.
        b.remove("token")
        assertNull(a.get("token"))
    }

    @Test
    fun privateFilesSealAndEncryptIsIdempotent() {
        val file = File(app.filesDir, "note_photos/a.jpg").apply { parentFile!!.mkdirs(); writeText("plain photo") }
        PrivateFiles.encrypt(file)
        val sealed = file.readBytes()
        assertFalse(String(sealed).contains("plain photo"))
        // Encrypting an already sealed file must leave its bytes unchanged, so repeated calls
        // never seal twice.
        PrivateFiles.encrypt(file)
        assertTrue(sealed.contentEquals(file.readBytes()))
        assertEquals("plain photo", String(PrivateFiles.read(file)))
    }

    @Test
    fun periodClockSavesShiftsExportsAndRestores() {
        val revision = PeriodClock.revision.value
        PeriodClock.set(app, 2, "09:00", "09:45")
        assertEquals(LocalTime.of(9, 0), PeriodClock.start(app, 2))
        // Each change bumps revision so that observers know the times changed.
        assertTrue(PeriodClock.revision.value > revision)
        // Shifts by -10 minutes starting at period 5; periods 5 and 11 are checked after the
        // shift, and period 4, before the starting point, is checked at 10:50.
        PeriodClock.ripple(app, 5, -10, false)
        assertEquals(LocalTime.of(13, 20), PeriodClock.start(app, 5))
        assertEquals(LocalTime.of(20, 25), PeriodClock.end(app, 11))
        assertEquals(LocalTime.of(10, 50), PeriodClock.start(app, 4))
        val exported = PeriodClock.export(app)
        // Restoring an empty object brings period 2 back to an 08:55 start instead of the 09:00
        // set above, and restoring the export brings back its 09:45 end.
        PeriodClock.restore(app, JSONObject())
        assertEquals(LocalTime.of(8, 55), PeriodClock.start(app, 2))
        PeriodClock.restore(app, exported)
        assertEquals(LocalTime.of(9, 45), PeriodClock.end(app, 2))
    }

    @Test
    fun periodClockRefusesOverlapsAndLeavingTheDay() {
        // Each call is refused with IllegalArgumentException: a period 3 that overlaps its
        // neighbours, an end before the start, and a 240-minute shift of periods 9 to 11 past the
        // end of the day.
        assertThrows(IllegalArgumentException::class.java) { PeriodClock.set(app, 3, "09:30", "10:30") }
        assertThrows(IllegalArgumentException::class.java) { PeriodClock.save(app, 1, LocalTime.of(8, 45), LocalTime.of(8, 0)) }
        assertThrows(IllegalArgumentException::class.java) { PeriodClock.shift(app, 9..11, 240) }
        // None of the refused calls changed the stored times.
        assertEquals(LocalTime.of(9, 55), PeriodClock.start(app, 3))
    }

    @Test
    fun fileReaderDecodesTextReadsXlsxAndRefusesOldXls() {
        val text = "星期一 高等数学/(1-2节)1-16周/教1-101/王老师/电气263/40"
        // Bytes encoded as GB18030 decode back to the same text.
        assertEquals(text, ScheduleFileReader.read(text.toByteArray(charset("GB18030"))))
        // Builds a minimal xlsx, a zip with a single sheet of inline strings, where the header
        // cell B1 gives the day for the course in B2 below it.
        val xlsx = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
                zip.write(("<worksheet><sheetData><row><c r=\"B1\" t=\"inlineStr\"><is><t>星期二</t></is></c></row>" +
                    "<row><c r=\"B2\" t=\"inlineStr\"><is><t>大学物理/(5-6节)1-8周/教2-210/赵老师/电气263/60</t></is></c></row></sheetData></worksheet>").toByteArray())
            }
        }.toByteArray()
        val course = JSONObject(ScheduleFileReader.read(xlsx)).getJSONArray("entries").getJSONObject(0)
        // The header in column B yields day 2, and "(5-6节)" yields periods 5 to 6.
        assertEquals(listOf("大学物理", 2, 5, 6), listOf(course.getString("name"), course.getInt("dayOfWeek"), course.getInt("startPeriod"), course.getInt("endPeriod")))
        // These leading bytes are rejected with IllegalArgumentException instead of being read as
        // text.
        assertThrows(IllegalArgumentException::class.java) { ScheduleFileReader.read(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0)) }
        // UTF-8 text that is not Chinese is returned unchanged.
        assertEquals("Пара", ScheduleFileReader.read("Пара".toByteArray()))
    }
}
