/*
 * Shows one study card at a time on home-screen widgets, using a cached server response tied to
 * the signed-in account. requestRefresh renders what is cached and may schedule a JobScheduler job
 * for KnowledgeWidgetService, while refresh fetches the card list, stores it in SecureStore and
 * re-renders. render pairs that cache with per-widget position and face preferences, and wires the
 * buttons back to onReceive or to MainActivity, where acceptLaunch publishes the chosen card
 * through open. One shared lock serializes the cache writes, preference edits and renders.
 */
package com.velvatro.app.widget

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudException
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.SecureStore
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class KnowledgeWidget : AppWidgetProvider() {
  /**
   * A forced refresh renders the current cache at once and always schedules a fetch, ignoring the
   * ten-minute staleness window.
   */
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = requestRefresh(context, true)
  /**
   * Re-rendering recomputes the compact layout from the widget's new minimum height.
   */
  override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) = render(context)
  override fun onDeleted(context: Context, ids: IntArray) {
    // Removing the per-widget keys means a reused widget id starts again at the first card,
    // question side.
    ids.forEach { prefs(context).edit().remove("index-$it").remove("face-$it").apply() }
  }
  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    // Other broadcasts, such as the standard widget update, are handled only by super.
    if (intent.action != ACTION) return
    val id = intent.getIntExtra("widget", -1)
    // Ignores taps from PendingIntents of widgets that no longer exist.
    if (id !in ids(context)) return
    // Refresh skips the owner check, so it works even after the account has changed.
    if (intent.getStringExtra("control") == "refresh") return requestRefresh(context, true)
    // The owner is fixed into each PendingIntent at render time. If the account changed since
    // then, the tap only re-renders so the buttons carry the new owner, and the position and face
    // stay as they are.
    if (intent.getStringExtra("owner") != CloudSession(context).userId) return render(context)
    synchronized(lock) {
      val preferences = prefs(context)
      // "next" increments without bound and also resets to the question side. render wraps the
      // value with floorMod, so an index of 7 over 5 items shows card 2.
      when (intent.getStringExtra("control")) {
        "flip" -> preferences.edit().putBoolean("face-$id", !preferences.getBoolean("face-$id", false)).apply()
        "next" -> preferences.edit().putInt("index-$id", preferences.getInt("index-$id", 0) + 1).putBoolean("face-$id", false).apply()
      }
      render(context)
    }
  }

  companion object {
    /**
     * Holds the target set by acceptLaunch, and stays null until a valid launch arrives.
     */
    val open = MutableStateFlow<KnowledgeWidgetTarget?>(null)
    private const val STORE = "knowledge_widget_secure"
    private const val ACTION = "com.velvatro.app.KNOWLEDGE_WIDGET"
    /**
     * Scheduling with this fixed id replaces any pending refresh job, and clear cancels it by the
     * same id.
     */
    private const val JOB = 7402
    private val lock = Any()

    /**
     * An invalid or missing card id becomes null, but a review-only target is still published. The
     * target is published only when the launch's owner matches a signed-in user who holds a token.
     */
    fun acceptLaunch(context: Context, intent: Intent?) {
      val owner = intent?.getStringExtra("knowledge-owner") ?: return
      intent.getStringExtra("knowledge-card")?.takeIf { Regex("[a-zA-Z0-9_-]{1,100}").matches(it) }.also {
        if (owner == CloudSession(context).userId && CloudSession(context).token != null) {
          open.value = KnowledgeWidgetTarget(
            it,
            intent.getBooleanExtra("knowledge-review", false)
          )
        }
      }
      // With the owner extra gone, handling the same intent again returns at the first line.
      intent.removeExtra("knowledge-owner")
    }

    private fun ids(context: Context) = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, KnowledgeWidget::class.java))
    private fun prefs(context: Context) = context.getSharedPreferences("knowledge_widget_display", Context.MODE_PRIVATE)

    /**
     * Leaves the widgets showing the signed-out placeholder and stops any pending fetch.
     */
    fun clear(context: Context) = synchronized(lock) {
      SecureStore(context, STORE).clear()
      prefs(context).edit().clear().apply()
      context.getSystemService(JobScheduler::class.java).cancel(JOB)
      render(context)
    }

    /**
     * A missing cache gives updatedAt 0, so it always counts as older than 600,000 ms (ten
     * minutes). runCatching swallows failures from the scheduler.
     */
    fun requestRefresh(context: Context, force: Boolean = false) {
      if (ids(context).isEmpty()) return
      render(context)
      if (CloudSession(context).token == null) return
      if (force || ((cache(context)?.optLong("updatedAt") ?: 0L).let { System.currentTimeMillis() - it >= 600_000L })) {
        runCatching {
          context.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(JOB, ComponentName(context, KnowledgeWidgetService::class.java))
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
          )
        }
      }
    }

    /**
     * The request code id*10 plus 0 or 1 and the data URI keep the card intent and the review
     * intent distinct for each widget. FLAG_UPDATE_CURRENT refreshes their extras.
     */
    private fun launch(context: Context, id: Int, userId: String, cardId: String?, review: Boolean) = PendingIntent.getActivity(
      context,
      id * 10 + if (review) 1 else 0,
      Intent(context, MainActivity::class.java).apply {
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top
        // instead of stacking a new one.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        data = Uri.Builder()
          .scheme("classnote")
          .authority("knowledge-widget")
          .appendPath(id.toString())
          .appendPath(userId)
          .appendPath(cardId ?: "empty")
          .appendQueryParameter("review", review.toString())
          .build()
        putExtra("knowledge-owner", userId)
        putExtra("knowledge-card", cardId)
        putExtra("knowledge-review", review)
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    /**
     * The data URI carries the widget id and control name, so each button gets its own
     * PendingIntent even if the hashed request codes coincide.
     */
    private fun action(context: Context, id: Int, name: String, userId: String) = PendingIntent.getBroadcast(
      context,
      id * 10 + name.hashCode(),
      Intent(context, KnowledgeWidget::class.java)
        .setAction(ACTION)
        .setData(Uri.parse("classnote://widget-control/$id/$name"))
        .putExtra("widget", id)
        .putExtra("control", name)
        .putExtra("owner", userId),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Compact mode cuts the title to one line at 18sp. The status shows verification and a 1-based
     * position, so index 0 of 5 reads "1/5". A null item shows placeholder texts.
     */
    internal fun views(
      context: Context,
      item: JSONObject?,
      back: Boolean,
      index: Int,
      total: Int,
      compact: Boolean = false
    ) = RemoteViews(context.packageName, R.layout.widget_knowledge).apply {
      setInt(R.id.knowledgeWidgetName, "setMaxLines", if (compact) 1 else 2)
      setTextViewTextSize(R.id.knowledgeWidgetName, TypedValue.COMPLEX_UNIT_SP, if (compact) 18f else 21f)
      setTextViewText(R.id.knowledgeWidgetStatus, if (item == null) "课记 · 知识卡片" else "${if (item.optString("verification") == "verified") "内容已核验" else "内容待核验"} · ${index + 1}/$total")
      setTextViewText(R.id.knowledgeWidgetName, item?.optString("name") ?: "打开课记，开始学习")
      setTextViewText(R.id.knowledgeWidgetBody, if (item == null) "登录后自动显示概念卡。先回忆，再翻面；点击卡片查看完整解析。" else item.optString(if (back) "answer" else "question"))
      setTextViewText(R.id.knowledgeWidgetFlip, if (back) "看问题" else "翻面")
    }

    /**
     * A null cache (signed out, another user, or unreadable) yields no items. The owner then falls
     * back to the session user, or to an empty string.
     */
    private fun render(context: Context) {
      val cache = cache(context)
      val items = cache?.optJSONArray("items") ?: JSONArray()
      val owner = cache?.optString("userId") ?: CloudSession(context).userId.orEmpty()
      val manager = AppWidgetManager.getInstance(context)
      val preferences = prefs(context)
      ids(context).forEach { id ->
        val index = if (items.length() > 0) Math.floorMod(preferences.getInt("index-$id", 0), items.length()) else 0
        val item = items.optJSONObject(index)
        // When the option is absent, the default height of 240 keeps the full layout. Only a
        // height below 220 switches to compact.
        val compact = (
          manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 240) < 220
          )
        val widgetViews = views(
          context, item, preferences.getBoolean("face-$id", false), index,
          items.length(), compact
        )
        // Applied after views() so the blocked notice replaces whatever card texts were set.
        if (cache?.optBoolean("blocked") == true) {
          widgetViews.setTextViewText(R.id.knowledgeWidgetStatus, "知识库权限已关闭")
          widgetViews.setTextViewText(R.id.knowledgeWidgetName, "暂时无法显示知识卡")
          widgetViews.setTextViewText(
            R.id.knowledgeWidgetBody,
            "管理员已关闭当前账号的知识库权限。权限恢复后，点击右上角刷新即可。"
          )
        }
        widgetViews.setOnClickPendingIntent(R.id.knowledgeWidgetRoot, launch(context, id, owner, item?.optString("id"), false))
        // The quest button opens review mode with no card.
        widgetViews.setOnClickPendingIntent(R.id.knowledgeWidgetQuest, launch(context, id, owner, null, true))
        listOf(
          R.id.knowledgeWidgetFlip to "flip",
          R.id.knowledgeWidgetNext to "next",
          R.id.knowledgeWidgetRefresh to "refresh"
        )
          .forEach { (view, name) ->
            widgetViews.setOnClickPendingIntent(
              view, action(
                context, id, name, owner
              )
            )
          }
        manager.updateAppWidget(id, widgetViews)
      }
    }

    /**
     * Returns null on missing data, unparseable JSON, a different user or a missing token.
     */
    private fun cache(context: Context) = runCatching {
      SecureStore(context, STORE).get("cache")?.let(::JSONObject)
        ?.takeIf { it.optString("userId") == CloudSession(context).userId && CloudSession(context).token != null }
    }.getOrNull()

    /**
     * Returns quietly without a session. A CloudException is always rethrown, so the caller still
     * sees the failure.
     */
    suspend fun refresh(context: Context) {
      val session = CloudSession(context)
      val token = session.token ?: return
      val user = session.userId ?: return
      try {
        val json = CloudApi.call("/api/knowledge/widget", token = token)
        synchronized(lock) {
          // Drop the response if the account changed while the request was running
          if (session.token != token || session.userId != user || json.optString("userId") != user) return
          // requestRefresh's staleness check reads updatedAt from this stored JSON, so a response
          // without it counts as stale every time.
          SecureStore(context, STORE).put(
            "cache",
            json.toString()
          )
          render(context)
        }
      } catch (error: CloudException) {
        // The server reports a disabled knowledge base through this message
        if (error.message == "管理员已关闭知识库使用权限") {
          synchronized(lock) {
            if (
              session.token == token &&
              session.userId == user
            ) {
              // Stamping the current time makes non-forced requests wait ten minutes before trying
              // again while the account is blocked.
              SecureStore(context, STORE).put(
                "cache",
                JSONObject().put("userId", user).put(
                  "blocked", true
                ).put("updatedAt", System.currentTimeMillis()).put("items", JSONArray()).toString()
              )
              render(context)
            }
          }
        }
        throw error
      }
    }
  }
}
