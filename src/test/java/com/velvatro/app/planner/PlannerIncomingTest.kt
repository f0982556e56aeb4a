/*
 * Checks that PlannerIncoming turns down a file it does not import. The file reaches it as an
 * external ACTION_VIEW intent on a content URI. The test waits for the refusal toast and confirms
 * that revision, the counter of accepted imports, has not moved.
 */
package com.velvatro.app.planner

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlannerIncomingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun open(name: String, text: String) {
        val uri = Uri.parse("content://downloads/$name")
        shadowOf(context.contentResolver).registerInputStream(uri, text.byteInputStream())
        PlannerIncoming.accept(context, Intent(Intent.ACTION_VIEW, uri))
    }

    private fun waitFor(done: () -> Boolean) {
        // Each round drains the main looper before checking, so posted work and toasts get to run,
        // then sleeps 20 ms. 250 rounds give roughly five seconds of sleep before the
        // AssertionError.
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    @Test fun otherFilesAreRefusedWithAMessage() {
        val before = PlannerIncoming.revision.value
        open("table.xls", "<html>课表</html>")
        waitFor { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请从导入页选择"))
        // Comparing against the value read before the open shows the refused file changed nothing.
        assertEquals(before, PlannerIncoming.revision.value)
    }
}
