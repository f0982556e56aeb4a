/*
 * Tests AppNotices against a ClassNoteServer reset for each test, signed in as u-1001. refresh
 * fetches the notice list and caches it in PlannerOfflineStore under "/api/notices". It puts a
 * notice it has not seen before into the shared popup and posts a system notification carrying the
 * owner id. schedule registers a JobScheduler job that needs a network, and markRead records the
 * read flag on the server and closes the popup. signIn runs before every test and clears popup,
 * because popup is global state that would otherwise leak from one test into the next.
 */
package com.velvatro.app.notice

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.planner.PlannerOfflineStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class AppNoticesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun signIn() {
        ClassNoteServer.forTests()
        CloudSession(context).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        AppNotices.popup.value = null
    }

    @Test fun refreshStoresNoticesAndAnnouncesOnlyNewOnes() {
        // Of the two items returned, the popup is expected to show n-1002. The cache wraps the
        // same array under a "value" key, so the test compares the two JSON texts.
        val items = runBlocking { AppNotices.refresh(context) }!!.getJSONArray("items")
        assertEquals(2, items.length())
        val cached = JSONObject(PlannerOfflineStore.read(context, "/api/notices")).getJSONObject("value")
        assertEquals(items.toString(), cached.getJSONArray("items").toString())
        assertEquals("n-1002", AppNotices.popup.value?.getString("id"))
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("u-1001", shadowOf(posted.contentIntent).savedIntent.getStringExtra("notice-owner"))

        // The second refresh returns the same items, so nothing counts as new and the popup stays
        // null. The popup is cleared first so that a leftover value cannot hide a new
        // announcement.
        AppNotices.popup.value = null
        runBlocking { AppNotices.refresh(context) }
        assertNull(AppNotices.popup.value)
    }

    @Test fun theNoticeJobWaitsForANetworkTheManifestMaySee() {
        AppNotices.schedule(context)
        // The job is looked up by id 7403 and must accept any network type. Waiting on a network
        // also relies on the manifest requesting ACCESS_NETWORK_STATE, so the next lines read the
        // requested permissions back from the package info.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, context.getSystemService(JobScheduler::class.java)!!.getPendingJob(7403)!!.networkType)
        val requested = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.ACCESS_NETWORK_STATE in requested.orEmpty())
    }

    @Test fun markReadIsKeptByTheServerAndClosesThePopup() {
        // Item 0 is taken as the newest notice, the one the popup shows. Marking it read must
        // close the popup.
        val newest = runBlocking { AppNotices.refresh(context) }!!.getJSONArray("items").getJSONObject(0)
        assertTrue(runBlocking { AppNotices.markRead(context, newest) }.getBoolean("read"))
        assertNull(AppNotices.popup.value)
        val again = runBlocking { AppNotices.refresh(context) }!!.getJSONArray("items")
        assertTrue(again.getJSONObject(0).getBoolean("read"))
        // Refetching from the server shows that the read flag was stored. Only the marked item
        // changes, and item 1 stays unread.
        assertEquals(false, again.getJSONObject(1).getBoolean("read"))
    }
}
