/*
 * Checks the vocabulary screens against the stub server: marking a word learned, changing the
 * daily count slider, and rating flashcards. Each result is confirmed by reading the day's data
 * back through CloudApi.vocabularyToday. The vocabulary widget is also checked, either through its
 * stored preferences or its drawn count. signIn runs before every test, so the screens and the
 * direct API calls share one account and token.
 */
package com.velvatro.app.ui.vocabulary

import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import com.velvatro.app.R
import com.velvatro.app.widget.VocabularyWidget
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class VocabularyScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var token: String

    /**
     * Tests for the text without asserting, so it can serve as a waitUntil condition that simply
     * returns false until the node exists.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Before fun signIn() {
        ClassNoteServer.forTests()
        token = runBlocking { CloudApi.login("student", "classnote-2026") }
        CloudSession(app).save("student", token, "u-1001")
    }

    @Test fun markingAWordLearnedUpdatesProgressOnTheServer() {
        compose.setContent { VocabularyScreen(onBack = {}, onOpenFlashcards = {}) }
        // The 0 / 8 progress line means the day's words have loaded from the server.
        compose.waitUntil(20_000) { shows("今日进度 0 / 8") }
        // List items are composed only near the viewport, so the list is scrolled to the word's
        // key before the word is clicked.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("abandon")
        compose.onNodeWithText("abandon").performClick()
        // The button appears only once the card has opened, so the test scrolls to it by its text.
        compose.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("记住了"))
        compose.onNodeWithText("记住了").performClick()
        // The card folds and carries the known tag once the server has answered.
        compose.waitUntil(20_000) { shows("已掌握") }

        val today = runBlocking { CloudApi.vocabularyToday(token) }
        assertEquals(1, today.getInt("learned"))
        // The learned word is also the first entry of the wordbook.
        assertEquals("abandon", today.getJSONArray("wordbook").getString(0))
        // The widget now features the first word still to learn.
        assertEquals("benefit", app.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE).getString("nextWord", null))
    }

    @Test fun theSlidersDailyCountReachesTheServerAndTheList() {
        compose.setContent { VocabularyScreen(onBack = {}, onOpenFlashcards = {}) }
        compose.waitUntil(20_000) { shows("今日进度 0 / 8") }
        // Sets the slider straight to 5 through its progress action, not by dragging it.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        compose.waitUntil(20_000) { shows("今日进度 0 / 5") }
        // The new count must reach the server as well as the progress line.
        assertEquals(5, runBlocking { CloudApi.vocabularyToday(token) }.getInt("dailyCount"))
    }

    @Test fun aHardFlashcardIsRecordedAndTheNextCardShows() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Unlike a device, the host hands an explicit broadcast to every receiver whose filter has its action: the
        // schedule widgets would redraw this widget's id with their own layouts. Only the vocabulary widget listens here.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filter { it is AppWidgetProvider && it !is VocabularyWidget }.forEach(app::unregisterReceiver)
        // The widget is created only after the other providers are unregistered, so only the
        // vocabulary widget draws it.
        val widget = widgets.createWidget(VocabularyWidget::class.java, R.layout.widget_vocabulary)
        compose.setContent { VocabularyFlashcardScreen(onBack = {}) }
        // Waiting for both the counter and the word ensures the first card has fully loaded.
        compose.waitUntil(20_000) { shows("第 1 / 8 个") && shows("abandon") }
        compose.onNodeWithText("不熟").performClick()
        compose.waitUntil(20_000) { shows("第 2 / 8 个") && shows("benefit") }

        // The first word's status carries the rating the hard button sent.
        val first = runBlocking { CloudApi.vocabularyToday(token) }.getJSONArray("words").getJSONObject(0)
        assertEquals("hard", first.getJSONObject("status").getString("rating"))
        // After the hard rating, the widget's stored wordbook holds just that word.
        assertEquals(setOf("abandon"), app.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE).getStringSet("wordbook", null))

        // A remembered card counts on the home-screen widget too.
        compose.onNodeWithText("记住").performClick()
        // Reads the count from the widget's current view. !! fails if the view is missing, and
        // after one remembered card the count reads 1/8.
        compose.waitOnMain(20_000) { widgets.getViewFor(widget).findViewById<TextView>(R.id.vocabularyWidgetCount)!!.text.toString() == "1/8" }
    }
}
