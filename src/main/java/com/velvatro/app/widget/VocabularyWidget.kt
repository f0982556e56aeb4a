/*
 * The word card widget. The vocabulary screens store today's words in the "vocabulary_widget"
 * preferences (the featured word's fields, the batch in wordsJson, learned and total) and ask the
 * widget to redraw. The previous/next buttons step through the batch from the word shown; a tap on
 * the card opens the app.
 */
package com.velvatro.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import org.json.JSONArray
import org.json.JSONObject

class VocabularyWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = render(context)

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val step = intent.getIntExtra("step", 0)
        if (intent.action != ACTION || step == 0) return
        val words = words(context)
        if (words.isEmpty()) return
        val index = words.indexOfFirst { it.optString("word") == shown(context).optString("word") }.coerceAtLeast(0)
        prefs(context).edit().putString("widgetWord", words[Math.floorMod(index + step, words.size)].optString("word")).apply()
        render(context)
    }

    companion object {
        private const val ACTION = "com.velvatro.app.VOCABULARY_WIDGET"

        fun requestUpdate(context: Context) = render(context)

        private fun prefs(context: Context) = context.getSharedPreferences("vocabulary_widget", Context.MODE_PRIVATE)

        private fun words(context: Context): List<JSONObject> {
            val array = runCatching { JSONArray(prefs(context).getString("wordsJson", "[]")) }.getOrDefault(JSONArray())
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }

        /** The word picked with the buttons while it is still in the batch, else the featured word. */
        private fun shown(context: Context): JSONObject {
            val picked = prefs(context).getString("widgetWord", null)
            words(context).firstOrNull { it.optString("word") == picked }?.let { return it }
            val p = prefs(context)
            return JSONObject().put("word", p.getString("word", null) ?: "打开课记，开始背单词")
                .put("phonetic", p.getString("phonetic", "")).put("partOfSpeech", p.getString("partOfSpeech", ""))
                .put("meaning", p.getString("meaning", "")).put("example", p.getString("example", ""))
                .put("exampleZh", p.getString("exampleZh", "")).put("memory", p.getString("memory", ""))
        }

        private fun render(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, VocabularyWidget::class.java))
            if (ids.isEmpty()) return
            val word = shown(context)
            val p = prefs(context)
            val views = RemoteViews(context.packageName, R.layout.widget_vocabulary).apply {
                setTextViewText(R.id.vocabularyWidgetWord, word.optString("word"))
                setTextViewText(R.id.vocabularyWidgetPhonetic, word.optString("phonetic"))
                setTextViewText(R.id.vocabularyWidgetPartOfSpeech, word.optString("partOfSpeech"))
                setTextViewText(R.id.vocabularyWidgetMeaning, word.optString("meaning"))
                setTextViewText(R.id.vocabularyWidgetExample, word.optString("example"))
                setTextViewText(R.id.vocabularyWidgetExampleZh, word.optString("exampleZh"))
                setTextViewText(R.id.vocabularyWidgetMemory, word.optString("memory"))
                setTextViewText(R.id.vocabularyWidgetCount, "${p.getInt("learned", 0)}/${p.getInt("total", words(context).size)}")
                setOnClickPendingIntent(
                    R.id.vocabularyWidgetRoot,
                    PendingIntent.getActivity(context, 405, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                )
                listOf(R.id.vocabularyWidgetPrevious to -1, R.id.vocabularyWidgetNext to 1).forEach { (view, step) ->
                    setOnClickPendingIntent(
                        view,
                        PendingIntent.getBroadcast(
                            context, 406 + step,
                            Intent(context, VocabularyWidget::class.java).setAction(ACTION).putExtra("step", step),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
            }
            ids.forEach { manager.updateAppWidget(it, views) }
        }
    }
}
