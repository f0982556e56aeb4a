/*
 * Runs one web-page request against the cloud API under a captured login token, then fans the
 * response out to side effects and back to the page. Knowledge writes refresh the knowledge
 * widget. Planner and study-workspace responses are saved as snapshots, update the schedule widget
 * and reminders, and trigger calendar sync. Every reply goes through EmbeddedWeb.result keyed by
 * the request id. A failure becomes an error reply carrying the CloudException status, or 0.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudException
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.planner.PlannerCalendar
import com.velvatro.app.planner.PlannerSnapshot
import com.velvatro.app.reminder.CourseReminders
import com.velvatro.app.widget.KnowledgeWidget
import com.velvatro.app.widget.ScheduleWidgetUpdater
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun bridgeRequest(
    recovery: Boolean, capturedToken: String?, session: CloudSession, route: String,
    method: String, raw: String, base: String, context: Context, planner: Boolean,
    id: String, alive: MutableState<Boolean>, web: MutableState<WebView?>
) {
    try {
        // Fails unless the captured token still matches the live session; outside recovery a blank
        // token also fails, so a page opened under one account cannot act for another.
        if ((!recovery && capturedToken.isNullOrBlank()) || session.token != capturedToken) {
            error("账号已切换或登录已失效，请重新打开当前页面")
        }
        // A blank payload sends no body, while malformed JSON throws and is reported as an error
        // reply.
        val body = if (raw.isBlank()) null else JSONObject(raw)
        val result = CloudApi.call(route, method, body, capturedToken)
        if (
            method == "POST" &&
            base in listOf(
                "/api/knowledge/progress",
                "/api/knowledge/review",
                "/api/review/answer"
            )
        ) {
            KnowledgeWidget.requestRefresh(context, true)
        }
        // The token is checked again because the call above suspends and the account may have
        // switched meanwhile, so a stale response is not saved for the new session.
        if (planner && session.token == capturedToken) {
            if (base == "/api/me/planner" || base == "/api/me/planner/actions") {
                PlannerSnapshot.save(context, result)
                ScheduleWidgetUpdater.requestUpdate(context)
                CourseReminders.requestReschedule(context)
            }
            if (base == "/api/me/study-workspace" && method == "GET") {
                PlannerSnapshot.save(context, result, "tasks")
            }
        }
        if (
            planner &&
            (base == "/api/me/planner/actions" || base == "/api/me/study-workspace")
        ) {
            // Calendar sync runs on the IO dispatcher after any snapshot has been saved.
            withContext(Dispatchers.IO) { PlannerCalendar.autoSync(context) }
        }
        if (session.token != capturedToken) error("账号已切换或登录已失效，请重新打开当前页面")
        EmbeddedWeb.result(alive, web, id, result)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val secure = SecureStore(context, "cloud_data_secure")
        val cachedOwner = secure.get("owner")
        // Only a message containing the network or timeout wording counts as offline; any other
        // failure never takes the cached-identity path.
        val offline = error.message.orEmpty().let {
            it.contains("网络") || it.contains("超时")
        }
        // When offline, answer the identity request from the cached owner if it matches the session.
        if (
            route == "/api/papergame/identity" &&
            offline &&
            session.token == capturedToken &&
            session.userId != null &&
            session.userId == cachedOwner
        ) {
            EmbeddedWeb.result(
                alive,
                web,
                id,
                org.json.JSONObject()
                    .put("id", cachedOwner)
                    .put("username", session.username)
            )
        } else {
            EmbeddedWeb.result(
                alive,
                web,
                id,
                error = error.message ?: "请求失败",
                status = (error as? CloudException)?.status ?: 0
            )
        }
    }
}
