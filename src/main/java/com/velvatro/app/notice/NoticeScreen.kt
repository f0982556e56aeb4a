/*
 * Shows a notice list that is reloaded through AppNotices.refresh, both on a 15-second polling
 * loop and from button presses. Tapping a row opens a detail dialog, and NoticePopup separately
 * shows whatever notice AppNotices.popup currently holds. The list, status text, busy flag and
 * selection are state owned by NoticeScreen and handed to each NoticeItem row, so rows read and
 * change the same values. Button-started work goes through task, which runs one job at a time and
 * drives the progress bar through busy.
 */
package com.velvatro.app.notice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NoticeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the parsed objects from the response's "items" array, in array order.
    val notices = remember { mutableStateOf(emptyList<JSONObject>()) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // A non-null value opens the detail dialog at the end of NoticeScreen, and setting it back to
    // null closes the dialog.
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // The permission result only changes the status text, so denying it still leaves the notice
    // list usable.
    val notifyPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        status.value = if (granted) {
            "系统通知已开启"
        } else {
            "可在系统设置中开启通知；公告页仍可查看"
        }
    }

    // When refresh returns null, this returns early and leaves both the list and the status
    // unchanged. Otherwise it copies the JSONArray by index, so 3 items become a 3-element list,
    // and it sets status to the empty-list message when there are no items or clears it otherwise,
    // which also wipes an earlier error.
    suspend fun load() {
        val loaded = AppNotices.refresh(context) ?: return
        val all = loaded.getJSONArray("items")
        notices.value = List(all.length()) { index -> all.getJSONObject(index) }
        status.value = if (notices.value.isEmpty()) "暂无公告" else ""
    }

    // Poll for notices every 15 seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // With key Unit this loop starts once per composition and ends only when leaving
        // composition cancels its coroutine.
        while (true) {
            try {
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.value = e.message ?: "加载失败"
            }
            // The first load runs immediately, and each wait starts after a load finishes, so the
            // period does not include load time. Polling never sets busy, so the progress bar
            // reflects only button-started work.
            delay(15_000)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = onBack) { NoticeBackLabel() }
            Text(
                "通知公告",
                modifier = Modifier.weight(1f).padding(top = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(
            "在线时自动接收；后台约每 15 分钟检查一次，可能受系统省电影响。",
            style = MaterialTheme.typography.bodySmall,
        )
        // optBoolean gives false when "read" is missing, so such notices count as unread; the flag
        // is also false while busy.
        val hasUnread = !busy.value && notices.value.any { !it.optBoolean("read") }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { task(scope, busy, status) { load() } },
                enabled = !busy.value,
            ) { NoticeRefreshLabel() }
            TextButton(
                onClick = { task(scope, busy, status) { notices.value.filter { !it.optBoolean("read") }.forEach { AppNotices.markRead(context, it) }; load() } },
                enabled = hasUnread,
            ) { NoticeMarkReadLabel() }
            // From API 33 (TIRAMISU) on, notifications need a runtime permission, so it is
            // requested; older versions open this package's notification settings page.
            TextButton(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                        )
                    }
                },
            ) { NoticePermissionLabel() }
        }
        if (busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (status.value.isNotBlank()) Text(status.value)
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys from noticeKey let rows keep their state when a refresh replaces the list, and
            // LazyColumn requires these keys to be unique.
            items(
                notices.value,
                key = { notice -> noticeKey(notice) },
            ) { notice ->
                NoticeItem(
                    notice = notice,
                    selected = selected,
                    context = context,
                    notices = notices,
                    status = status,
                    scope = scope,
                    busy = busy,
                )
            }
        }
    }

    // Reading selected once into a local lets the null check smart-cast; getString throws if
    // "title" or "body" is absent.
    val notice = selected.value
    if (notice != null) {
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                TextButton(onClick = { selected.value = null }) { NoticeCloseLabel() }
            },
            title = { Text(notice.getString("title")) },
            text = { SelectionContainer { Text(notice.getString("body")) } },
        )
    }
}

@Composable
fun NoticePopup(onOpen: () -> Unit) {
    // The composable emits nothing while the popup value is null. Its empty onDismissRequest means
    // outside taps and back presses do not close the dialog.
    val notice = AppNotices.popup.collectAsState().value ?: return
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = { AppNotices.popup.value = null; onOpen() }) { NoticePopupOpenLabel() }
        },
        dismissButton = {
            NoticePopupDismissLabel()
        },
        title = { Text("新公告 · ${notice.getString("title")}") },
        text = { Text(notice.getString("body"), maxLines = 6) },
    )
}

/**
 * A call made while busy is already true is ignored. The finally block resets busy after success,
 * failure or cancellation, so the buttons do not stay disabled.
 */
private fun task(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    scope.launch {
        busy.value = true
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status.value = e.message ?: "加载失败"
        } finally {
            busy.value = false
        }
    }
}
