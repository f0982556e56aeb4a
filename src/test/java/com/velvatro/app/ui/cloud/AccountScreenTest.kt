/*
 * Checks AccountScreen signed in as the seeded student. The test waits for the online server
 * status and the UID line, taps sync and expects exactly one onScheduleUpdated call and the
 * in-sync message. It then logs out through the confirm dialog and expects onLogout to run and the
 * stored token to be cleared. The callbacks only write to local variables that the waits read.
 */
package com.velvatro.app.ui.cloud

import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test fun syncNowReportsTheScheduleStateThenLogoutEndsTheSession() {
        ClassNoteServer.forTests()
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        // Captured by the callbacks. updated counts onScheduleUpdated calls, and loggedOut records
        // onLogout.
        var updated = 0
        var loggedOut = false
        compose.setContent { AccountScreen(onLogout = { loggedOut = true }, onBack = {}, onScheduleUpdated = { updated++ }) }
        compose.waitUntil(20_000) { shows("服务器状态：在线") }
        compose.onNodeWithText("UID：100001").assertExists()

        compose.onNodeWithText("立即同步").performScrollTo().performClick()
        // Exactly one update is expected from the single tap. The check runs through waitOnMain
        // because the callback writes updated on the UI side.
        compose.waitOnMain(20_000) { updated == 1 }
        compose.waitUntil(5_000) { shows("个人课表与云端一致") }

        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        // The first tap opens a confirmation, and this second tap confirms it.
        compose.onNodeWithText("退出").performClick()
        compose.waitOnMain(20_000) { loggedOut }
        assertNull(CloudSession(app).token)
    }
}
