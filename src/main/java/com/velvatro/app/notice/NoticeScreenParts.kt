/*
 * The notice screen's row parts: a card click opens the notice and marks it read on the server,
 * the card body shows title, time and the start of the text, and the labels come from
 * NoticeScreenLabels.
 */
package com.velvatro.app.notice

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each label calls its shared lambda from NoticeScreenLabels with this row as the receiver, so the
 * text is laid out inside the caller's RowScope.
 */
@Composable fun RowScope.NoticeBackLabel() = NoticeScreenLabels.back(this)
@Composable fun RowScope.NoticeRefreshLabel() = NoticeScreenLabels.refresh(this)
@Composable fun RowScope.NoticeMarkReadLabel() = NoticeScreenLabels.markAllRead(this)
@Composable fun RowScope.NoticePermissionLabel() = NoticeScreenLabels.enableNotifications(this)
@Composable fun RowScope.NoticeCloseLabel() = NoticeScreenLabels.close(this)
@Composable fun RowScope.NoticePopupOpenLabel() = NoticeScreenLabels.viewNotice(this)
/**
 * Unlike the labels above, this draws a whole TextButton, and clicking it sets AppNotices.popup to
 * null.
 */
@Composable fun NoticePopupDismissLabel() = NoticeScreenLabels.laterButton()

/**
 * NoticeCardClick compares notices by this id string, so every list entry whose id equals the
 * clicked notice's id is replaced.
 */
fun noticeKey(notice: JSONObject): String = notice.optString("id")

/**
 * Wraps the single notice in a one-element list and calls the returned item lambda with this
 * LazyItemScope and index 0.
 */
@Composable
fun LazyItemScope.NoticeItem(
    notice: JSONObject,
    selected: MutableState<JSONObject?>,
    context: Context,
    notices: MutableState<List<JSONObject>>,
    status: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) = NoticeCardItem(listOf(notice), selected, context, notices, status, scope, busy)(this, 0)

/**
 * Implements () -> Unit, so an instance can be passed straight to an onClick parameter.
 */
class NoticeCardClick(
    private val notice: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val context: Context,
    private val itemList: MutableState<List<JSONObject>>,
    private val status: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The notice is selected on every click, even when it is already read or another mark is
        // running; only the server call is skipped.
        selected.value = notice
        // The busy check stops a second markRead from starting while one is still running.
        if (notice.optBoolean("read") || busy.value) return
        coroutineScope.launch {
            busy.value = true
            try {
                val read = AppNotices.markRead(context, notice)
                // Swaps in the object returned by markRead, so NoticeCardContent draws that
                // version, without the unread dot if it comes back read.
                itemList.value = itemList.value.map { if (noticeKey(it) == noticeKey(notice)) read else it }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope still stops this coroutine instead
                // of reporting it as a failed mark.
                throw e
            } catch (e: Exception) {
                status.value = e.message ?: "标记已读失败"
            } finally {
                // Runs on success, failure and cancellation, so a later click can try again.
                busy.value = false
            }
        }
    }
}

/**
 * An unread notice gets "● " before its title. The body is cut to three lines.
 */
fun NoticeCardContent(notice: JSONObject): @Composable ColumnScope.() -> Unit = {
    Text(
        (if (notice.optBoolean("read")) "" else "● ") + notice.optString("title"),
        modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 12.dp),
        style = MaterialTheme.typography.titleMedium,
    )
    notice.optString("createdAt").takeIf { it.isNotBlank() }?.let {
        // The time line is drawn only when createdAt is not blank.
        Text(it, modifier = Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.labelSmall)
    }
    Text(notice.optString("body"), modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp), maxLines = 3)
}
