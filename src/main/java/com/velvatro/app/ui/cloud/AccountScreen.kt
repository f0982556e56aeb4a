/*
 * Shows the signed-in user's cloud account: it loads a server snapshot once, then offers Google
 * binding, schedule-conflict resolution, class selection, manual sync, a web-space link, password
 * change and logout. All screen state lives in remembered MutableState holders that the private
 * helpers receive and write directly. Every network action goes through runTask, which drives the
 * shared busy flag, the status message and the online indicator. refresh is the main loading path:
 * it fetches the snapshot, drops it if the session changed, hands it to CloudSync, and only then
 * publishes it to the UI.
 */
package com.velvatro.app.ui.cloud

import android.accounts.AccountManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudClass
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.ui.components.MotionStatus
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AccountScreen(onLogout: () -> Unit, onBack: () -> Unit, onScheduleUpdated: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The token is read once for the screen's lifetime, so a later session change is not seen
    // here; refresh compares this captured value against the live session.
    val token = remember { CloudSession(context).token.orEmpty() }
    val uriHandler = LocalUriHandler.current
    val snapshot = remember { mutableStateOf<JSONObject?>(null) }
    val classes = remember { mutableStateOf<List<CloudClass>>(emptyList()) }
    // Tri-state: null means not yet checked ("检测中"), true online, false offline.
    val online = remember { mutableStateOf<Boolean?>(null) }
    // Holds the class id picked in ClassPicker; refresh resets it to the account's saved class.
    val selected = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val changePassword = remember { mutableStateOf(false) }
    val admin = remember { mutableStateOf(false) }
    val logoutConfirm = remember { mutableStateOf(false) }
    val cloudSettings = remember { SecureStore(context, "cloud_data_secure") }
    // Only the exact stored string "true" counts as enabled; any other value or a missing key
    // reads as off.
    val autoBackup = remember { mutableStateOf(cloudSettings.get("auto-backup") == "true") }
    // Collected as state so the schedule status line recomposes whenever CloudSync publishes a new
    // value.
    val scheduleMessage = CloudSync.scheduleStatus.collectAsState()
    val bindGoogleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val email = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val type = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
        // A cancelled chooser returns no data, so email is null and the user sees the not-selected
        // message; non-Google account types are rejected the same way.
        if (email.isNullOrBlank() || type != "com.google") {
            message.value = "未选择 Google 账号"
        } else {
            // Binding runs inside runTask so the buttons lock while it runs, and the text it
            // returns becomes the status message.
            runTask(scope, busy, message, online) {
                bindGoogleAccount(
                    context = context,
                    accountName = email,
                    token = token,
                    snapshot = snapshot,
                    online = online,
                    classes = classes,
                    selected = selected,
                )
            }
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition; returning an empty
    // string clears any previous message on success.
    LaunchedEffect(Unit) {
        runTask(scope, busy, message, online) { refresh(token, context, snapshot, online, classes, selected); "" }
    }
    // Returning early replaces the whole screen, including the dialogs below, with the admin view;
    // its close callback flips the flag back.
    if (admin.value) return AdminScreen(token) { admin.value = false }

    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onBack, enabled = !busy.value) { Text("返回") }
        Text("账号与云端", style = MaterialTheme.typography.headlineMedium)
        GlassSurface(quality = currentUiQuality()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val user = snapshot.value?.optJSONObject("user")
                // Falls back to the locally stored username until the snapshot arrives.
                Text(user?.optString("username") ?: CloudSession(context).username.orEmpty(), style = MaterialTheme.typography.titleLarge)
                SelectionContainer { SnapshotDetails(snapshot) }
                Text("服务器状态：" + when (online.value) { true -> "在线"; false -> "离线"; else -> "检测中" }, color = if (online.value == false) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                // Once the account is bound, the bind button is disabled.
                val googleBound = snapshot.value?.optJSONObject("user")?.optBoolean("googleBound") == true
                OutlinedButton(
                    onClick = { bindGoogleLauncher.launch(AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)) },
                    enabled = !busy.value && !googleBound,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    GoogleBindingContent(googleBound)
                }
                Text("班级课表只作为初始模板。你的课程、显示选择、颜色与作息修改会自动备份到账号，下次登录恢复个人课表。")
                Text(scheduleMessage.value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                // The two overwrite buttons appear only while the schedule status text reports a
                // conflict.
                if (scheduleMessage.value.contains("冲突")) {
                    OutlinedButton(onClick = { resolveConflictLocal(context, token, scope, busy, message, online) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("以本机课表覆盖云端") }
                    OutlinedButton(onClick = { resolveConflictRemote(context, token, scope, busy, message, online) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("以云端课表覆盖本机") }
                }
                ClassPicker(classes.value, selected.value) { selected.value = it }
                // Saving is allowed only when a class is chosen and it differs from the classId
                // already in the snapshot, so re-saving the current class is blocked.
                Button(onClick = { saveClass(token, selected, context, snapshot, online, classes, scope, busy, message) }, enabled = !busy.value && selected.value.isNotBlank() && selected.value != snapshot.value?.optJSONObject("user")?.optString("classId"), modifier = Modifier.fillMaxWidth()) { Text("保存班级") }
                OutlinedButton(onClick = { syncNow(message, context, token, onScheduleUpdated, online, scope, busy) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("立即同步") }
                // The message turns red whenever the last action marked the server offline.
                if (message.value.isNotBlank()) Text(message.value, color = if (online.value == false) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                // The admin entry is shown only when the snapshot's user role is "admin".
                if (snapshot.value?.optJSONObject("user")?.optString("role") == "admin") OutlinedButton(onClick = { admin.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("管理后台") }
            }
        }
        GlassSurface(quality = currentUiQuality()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("网页学习空间", style = MaterialTheme.typography.titleLarge)
                Text("电脑和手机浏览器可管理个人课表、笔记、学习计划，进行专注计时与同学交流。网页使用同一个账号登录。")
                OutlinedButton(
                    onClick = {
                        runCatching { uriHandler.openUri("https://classnote.example/") }.onFailure { message.value = "无法打开网页空间，请手动访问 https://classnote.example/" }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("访问网页空间") }
            }
        }
        // The progress animation shows only while runTask is running an action.
        if (busy.value) MotionStatus(Modifier.size(48.dp))
        OutlinedButton(onClick = { changePassword.value = true }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("修改密码") }
        TextButton(onClick = { logoutConfirm.value = true }, enabled = !busy.value) { Text("退出登录") }
    }
    // A successful password change clears the local session and logs out, forcing a fresh login
    // with the new password.
    if (changePassword.value) PasswordChangeDialog(token, { changePassword.value = false }) {
        changePassword.value = false
        CloudSession(context).clear()
        onLogout()
    }
    // Logout asks for confirmation first; confirmLogout receives the dialog flag and the busy
    // state.
    if (logoutConfirm.value) AlertDialog(
        onDismissRequest = { logoutConfirm.value = false },
        confirmButton = { TextButton(onClick = { confirmLogout(scope, logoutConfirm, context, token, onLogout, busy) }) { Text("退出") } },
        dismissButton = { TextButton(onClick = { logoutConfirm.value = false }) { Text("取消") } },
        title = { Text("退出登录") },
        text = { Text("确定退出当前账号吗？") },
    )
}

/**
 * Starts the action on the screen's scope, so leaving the screen cancels it. busy is true while
 * the action runs, and the finally block resets it even on failure or cancellation.
 */
internal fun runTask(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, online: MutableState<Boolean?>, action: suspend () -> String) {
    scope.launch {
        busy.value = true
        try {
            message.value = action()
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine actually stops instead of being reported
            // as an error.
            if (e is CancellationException) throw e
            // Any failure marks the server offline, including JSON or logic errors, and the
            // exception text (or a generic fallback) becomes the message.
            online.value = false
            message.value = e.message ?: "操作失败"
        } finally {
            busy.value = false
        }
    }
}

/**
 * The order matters: fetch, check the session, attach, bind the owner, sync the schedule, then
 * publish. If any step throws, the UI state keeps its earlier values and runTask reports the
 * error.
 */
internal suspend fun refresh(token: String, context: Context, snapshot: MutableState<JSONObject?>, online: MutableState<Boolean?>, classes: MutableState<List<CloudClass>>, selected: MutableState<String>) {
    val data = CloudApi.snapshot(token)
    // The session changed while loading; drop the stale result.
    if (CloudSession(context).token != token) return
    // The snapshot is attached before the owner is bound and the schedule is synced. getJSONObject
    // throws if "user" is missing, which runTask turns into an offline error.
    CloudSync(context).attach(data)
    CloudSession(context).bindOwner(token, data.getJSONObject("user").getString("id"))
    CloudSync(context).syncSchedule(token)
    // The snapshot and the online flag are set only after the schedule sync has completed without
    // throwing.
    snapshot.value = data
    online.value = true
    // The class list is fetched after online is set to true; if this request fails, runTask flips
    // online back to false.
    classes.value = CloudApi.classes(token)
    // optString yields an empty string when the user has no class, so the selection starts blank
    // and the save button stays disabled.
    selected.value = data.getJSONObject("user").optString("classId")
}
