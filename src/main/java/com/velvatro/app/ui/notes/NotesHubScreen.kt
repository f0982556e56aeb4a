/*
 * Shows a notes hub whose tab row switches between the note workspace and a cloud backup panel.
 * The panel keeps an auto-backup flag in SecureStore and sends backup and restore through one
 * launcher that reads the session token, blocks repeat taps and reports progress and a status
 * line. Restore starts only from a confirmation dialog and checks account ownership before
 * merging.
 */
package com.velvatro.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.ui.AppViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun NotesHubScreen(vm: AppViewModel, onBack: () -> Unit, onOpenNote: (Long) -> Unit) {
    // False shows the workspace; since this is remembered per composition, leaving the hub and
    // returning starts on the notes tab again.
    var backup by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            TextButton(onClick = onBack) { Text("返回") }
            TextButton(onClick = { backup = false }) { Text(if (!backup) "笔记 ✓" else "笔记") }
            TextButton(onClick = { backup = true }) { Text(if (backup) "云备份 ✓" else "云备份") }
        }
        // weight(1f) gives the active tab all the height left below the tab row.
        Box(Modifier.weight(1f)) {
            if (backup) NotesBackupPanel() else NotesWorkspaceScreen(vm, onBack, onOpenNote)
        }
    }
}

@Composable
private fun NotesBackupPanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { SecureStore(context, "cloud_data_secure") }
    // Read once on first composition; only the exact string "true" counts as on, so a missing key
    // starts the switch off.
    var auto by remember { mutableStateOf(store.get("auto-backup") == "true") }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    // Shared launcher: while busy a second tap is ignored; busy is set before launching and
    // cleared in finally, so every exit re-enables the controls. A missing token throws, and its
    // message becomes the status text. Cancellation is rethrown so a disposed panel records no
    // status.
    fun run(action: suspend (String) -> String) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                status = action(CloudSession(context).token ?: throw IllegalStateException("请先登录"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Exceptions without a message fall back to a generic failure text.
                status = e.message ?: "操作失败"
            } finally {
                busy = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("笔记云备份", style = MaterialTheme.typography.headlineSmall)
        Text("文字和照片一同备份，恢复时合并笔记并保留本地较新的修改。")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("自动备份笔记")
            // Writes "true" or "false" at once, matching the comparison used when the flag is read
            // back.
            Switch(auto, { auto = it; store.put("auto-backup", it.toString()) }, enabled = !busy)
        }
        Button(
            onClick = {
                run { token ->
                    val done = CloudSync(context).backup(token)
                    "已备份 $done 条笔记"
                }
            },
            enabled = !busy
        ) { Text("立即备份") }
        OutlinedButton(onClick = { confirm = true }, enabled = !busy) {
            Text("恢复备份")
        }
        // The status stays visible after an action ends until the next action replaces it.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (status.isNotBlank()) Text(status)
    }
    // The dialog closes before the restore runs. After fetching the snapshot, require checks that
    // the token has not changed and that both the session user id and the snapshot's user id equal
    // the stored owner. If any check fails, its message becomes the status and nothing is merged;
    // otherwise the status shows the count returned by restore.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text("恢复笔记") },
        text = { Text("将合并云端笔记，并保留本地较新的修改。") },
        confirmButton = { TextButton({ confirm = false; run { token ->
            val data = CloudApi.snapshot(token)
            // Only restore while the session and the snapshot still belong to the stored owner
            require(CloudSession(context).token == token &&
                CloudSession(context).userId == store.get("owner") &&
                data.getJSONObject("user").getString("id") == store.get("owner")) { "账号仍在初始化或已切换，请稍后重试" }
            "已合并 ${CloudSync(context).restore(data.getJSONObject("privateData"))} 条笔记"
        } }) { Text("合并恢复") } },
        dismissButton = { TextButton({ confirm = false }) { Text("取消") } }
    )
}
