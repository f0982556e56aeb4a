/*
 * Stores a two-word batch and the featured word in the "vocabulary_widget" preferences, creates
 * the widget and checks the word and the "learned/total" counter. It then sends step broadcasts
 * and checks that the widget moves to the next word and wraps back to the first word after the
 * last one.
 */
package com.velvatro.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VocabularyWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    @Test fun showsTheFeaturedWordAndStepsThroughTheBatch() {
        val batch = JSONArray().put(JSONObject().put("word", "abandon").put("meaning", "放弃"))
            .put(JSONObject().put("word", "ability").put("meaning", "能力"))
        // commit() writes the preferences synchronously, so they are in place before the widget is
        // created and reads them.
        app.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE).edit().putString("wordsJson", batch.toString())
            .putString("word", "abandon").putString("meaning", "放弃").putInt("learned", 1).putInt("total", 2).commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VocabularyWidget::class.java, R.layout.widget_vocabulary)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        assertEquals("abandon", text(R.id.vocabularyWidgetWord))
        // The counter comes from learned 1 and total 2.
        assertEquals("1/2", text(R.id.vocabularyWidgetCount))

        fun step(by: Int) {
            // The explicit component makes the broadcast reach VocabularyWidget. The "step" extra
            // tells it how far to move through the batch.
            app.sendBroadcast(Intent(app, VocabularyWidget::class.java).setAction("com.velvatro.app.VOCABULARY_WIDGET").putExtra("step", by))
            // Idling delivers the broadcast and runs the redraw before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
        }
        step(1)
        assertEquals("ability", text(R.id.vocabularyWidgetWord))
        assertEquals("能力", text(R.id.vocabularyWidgetMeaning))
        step(1)
        // A second step from the last of two words wraps back to the first.
        assertEquals("abandon", text(R.id.vocabularyWidgetWord))
    }
}
