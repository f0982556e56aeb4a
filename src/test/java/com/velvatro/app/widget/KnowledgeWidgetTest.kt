/*
 * Checks the knowledge widget through three states. A freshly placed widget shows its placeholder
 * and schedules one job. Calling refresh fills it with the account's first card and a position
 * ending in 1/3. A "next" control broadcast for the owner then moves it to the second card. The
 * main looper is idled after the broadcast so the receiver's update is applied before the text is
 * read.
 */
package com.velvatro.app.widget

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.R
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class KnowledgeWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    @Test fun showsTheAccountsCardsAndStepsThroughThem() {
        ClassNoteServer.forTests()
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(KnowledgeWidget::class.java, R.layout.widget_knowledge)
        // Reads a text view from the widget's currently applied layout. !! fails if the view is
        // absent.
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        assertEquals("打开课记，开始学习", text(R.id.knowledgeWidgetName))
        // The placed widget asks for a fetch; the job runs KnowledgeWidget.refresh.
        assertEquals(1, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)

        // Calls refresh directly instead of running the pending job.
        runBlocking { KnowledgeWidget.refresh(app) }
        assertEquals("极限的 ε-δ 定义", text(R.id.knowledgeWidgetName))
        // The status ends with the card's position out of the account's three cards.
        assertTrue(text(R.id.knowledgeWidgetStatus).endsWith("1/3"))

        // The broadcast names the widget id, the step to take and the owning user.
        app.sendBroadcast(Intent(app, KnowledgeWidget::class.java).setAction("com.velvatro.app.KNOWLEDGE_WIDGET")
            .putExtra("widget", id).putExtra("control", "next").putExtra("owner", "u-1001"))
        // Idling the main looper delivers the broadcast and applies the update before the name is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("矩阵的秩", text(R.id.knowledgeWidgetName))
    }
}
