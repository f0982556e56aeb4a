/*
 * Checks the update check. A refresh against the stub server returns the release JSON and posts
 * one notification naming the version, and tapping it carries the owner id. A second refresh for
 * the same account posts nothing. versionRules pins how AppUpdatePolicy.newer compares a version
 * string and a number against the installed pair.
 */
package com.velvatro.app.ui.update

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun aNewerReleaseIsAnnouncedOncePerAccount() {
        ClassNoteServer.forTests()
        CloudSession(context).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        // refresh can return null, so !! makes a missing release fail here.
        assertEquals("1.9.0", runBlocking { AppUpdates.refresh(context) }!!.getString("version"))
        val posted = notifications.allNotifications.single()
        assertTrue(posted.extras.getString("android.title")!!.contains("1.9.0"))
        assertEquals("u-1001", shadowOf(posted.contentIntent).savedIntent.getStringExtra("update-owner"))

        // Clearing the tray first means that an empty list below reflects only the second refresh.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runBlocking { AppUpdates.refresh(context) }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun versionRules() {
        // 1.10.0 beats 1.9.9, so the parts are compared as numbers and not as text.
        assertTrue(AppUpdatePolicy.newer("1.10.0", 0, "1.9.9", 49))
        assertFalse(AppUpdatePolicy.newer("1.8.2", 0, "1.8.2", 49))
        // With equal version strings, the higher number decides: 50 beats 49.
        assertTrue(AppUpdatePolicy.newer("1.8.2", 50, "1.8.2", 49))
        // A version with a non-numeric suffix is not reported as newer.
        assertFalse(AppUpdatePolicy.newer("1.9-beta", 0, "1.8.2", 49))
    }
}
