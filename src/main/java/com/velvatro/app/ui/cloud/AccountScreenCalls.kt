/*
 * The names AccountScreen and AdminScreen call, each handing on to the action class or screen
 * function that holds its body, plus the password dialog and the admin calls of CloudApi.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes online along, so this resolves to a runTask overload that takes it, not to the
 * four-argument runTask further down that goes to adminTask.
 */
internal fun accountScreenRunTask(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, online: MutableState<Boolean?>, action: suspend () -> String) =
    runTask(scope, busy, status, online, action)

/**
 * A suspend forward to refresh, so it must be called from a coroutine; it adds no error handling
 * of its own.
 */
internal suspend fun accountScreenRefresh(token: String, context: Context, snapshot: MutableState<JSONObject?>, online: MutableState<Boolean?>, classes: MutableState<List<CloudClass>>, selected: MutableState<String>) =
    refresh(token, context, snapshot, online, classes, selected)

/**
 * Each of these accessors touches only .value, so a write through them recomposes readers just as
 * a direct write would.
 */
internal fun accountScreenSelected(selected: MutableState<String>) = selected.value
internal fun accountScreenSetSelected(selected: MutableState<String>, value: String) { selected.value = value }
internal fun accountScreenSetAdmin(admin: MutableState<Boolean>, value: Boolean) { admin.value = value }
internal fun accountScreenSnapshot(snapshot: MutableState<JSONObject?>) = snapshot.value

/**
 * A new LogoutClick is built on every call and invoked at once by the trailing (), so nothing is
 * kept between clicks at this level.
 */
internal fun confirmLogout(scope: CoroutineScope, logoutConfirm: MutableState<Boolean>, context: Context, token: String, onLogout: () -> Unit, busy: MutableState<Boolean>) =
    LogoutClick(scope, logoutConfirm, context, token, onLogout, busy)()

/**
 * Like confirmLogout, this builds a SyncNowClick and runs it immediately with the caller's scope
 * and busy flag.
 */
internal fun syncNow(status: MutableState<String>, context: Context, token: String, onScheduleUpdated: () -> Unit, online: MutableState<Boolean?>, scope: CoroutineScope, busy: MutableState<Boolean>) =
    SyncNowClick(status, context, token, onScheduleUpdated, online, scope, busy)()

/**
 * Both conflict resolvers take the same six arguments and differ only in which sync action class
 * they build and run.
 */
internal fun resolveConflictLocal(context: Context, token: String, scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, online: MutableState<Boolean?>) =
    AccountScreenLocalSyncAction(context, token, scope, busy, status, online)()

internal fun resolveConflictRemote(context: Context, token: String, scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, online: MutableState<Boolean?>) =
    AccountScreenCloudSyncAction(context, token, scope, busy, status, online)()

/**
 * Builds the class-selection action with all of the screen's state holders and runs it once.
 */
internal fun saveClass(token: String, selected: MutableState<String>, context: Context, snapshot: MutableState<JSONObject?>, online: MutableState<Boolean?>, classes: MutableState<List<CloudClass>>, scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>) =
    AccountScreenSelectClassAction(token, selected, context, snapshot, online, classes, scope, busy, status)()

/**
 * Builds the uid label from the snapshot holder and invokes it inside this composition.
 */
@Composable
internal fun SnapshotDetails(snapshot: MutableState<JSONObject?>) = AccountScreenUidLabel(snapshot)()

/**
 * Passes the RowScope receiver as this, so the label's content is laid out in the caller's row.
 */
@Composable
internal fun RowScope.GoogleBindingContent(googleBound: Boolean) = AccountScreenGoogleBoundLabel(googleBound)(this)

/**
 * Asks for the current and the new password and sends both to the server; the dialog stays open
 * with the server's message when the change is refused, and onChanged runs once it is accepted.
 */
@Composable
internal fun PasswordChangeDialog(token: String, onDismiss: () -> Unit, onChanged: () -> Unit) {
    // The scope is tied to the dialog's composition, so leaving the dialog cancels a request that
    // is still running.
    val scope = rememberCoroutineScope()
    // All fields are remembered across recompositions, so typed passwords and the error survive
    // redraws while the dialog stays shown.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Outside taps and back presses are ignored while busy, so the dialog cannot close in the
    // middle of a request.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("修改密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // PasswordVisualTransformation masks only what is drawn; the text itself is held
                // unmasked in oldPassword.
                OutlinedTextField(oldPassword.value, { oldPassword.value = it }, label = { Text("当前密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                OutlinedTextField(newPassword.value, { newPassword.value = it }, label = { Text("新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // busy disables both buttons and the dismiss request until the finally
                        // block resets it.
                        busy.value = true
                        try {
                            // onChanged runs only when this call returns without throwing; a
                            // refused change throws, and the dialog stays open.
                            CloudApi.call("/api/auth/password", "POST", JSONObject().put("oldPassword", oldPassword.value).put("newPassword", newPassword.value), token)
                            onChanged()
                        } catch (e: Exception) {
                            // Cancellation is rethrown so the coroutine stops instead of showing
                            // the cancel as a failure message.
                            if (e is CancellationException) throw e
                            // Shows the server's message under the fields, or the fixed fallback
                            // when the exception has no message.
                            error.value = e.message ?: "修改失败"
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && oldPassword.value.isNotEmpty() && newPassword.value.isNotEmpty(),
            ) { Text("确认修改") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text("取消") } },
    )
}

// The names the admin action classes use for AdminScreen's task runner and loaders.
internal fun runTask(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, block: suspend () -> String) = adminTask(scope, busy, status, block)
/**
 * A second name for the same runner; it behaves exactly like runTask above.
 */
internal fun task(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, block: suspend () -> String) = adminTask(scope, busy, status, block)
/**
 * A suspend load that fills users and classes through loadAdminData.
 */
internal suspend fun loadUsers(token: String, users: MutableState<JSONArray>, classes: MutableState<List<CloudClass>>) = loadAdminData(token, users, classes)
/**
 * Builds a DeleteClassAction for this class and invokes it in the caller's coroutine.
 */
internal suspend fun deleteClassTask(cls: CloudClass, token: String, users: MutableState<JSONArray>, classes: MutableState<List<CloudClass>>) =
    DeleteClassAction(cls, token, users, classes)()

// The admin calls AdminScreen makes, on the endpoints its action classes use.
internal suspend fun CloudApi.publishClass(token: String, name: String, schedule: JSONObject) =
    call("/api/admin/classes", "POST", JSONObject().put("name", name).put("schedule", schedule), token)

/**
 * The class id goes into the path, and the request is sent with the token but no body.
 */
internal suspend fun CloudApi.deleteClass(token: String, classId: String) = call("/api/admin/classes/$classId", "DELETE", token = token)

/**
 * A null classId is sent as JSONObject.NULL, because org.json drops a key whose value is put as
 * null; the server then sees "classId": null rather than no field.
 */
internal suspend fun CloudApi.saveUser(token: String, userId: String, displayName: String, role: String, enabled: Boolean, classId: String?) =
    call("/api/admin/users/$userId", "PUT", JSONObject().put("displayName", displayName).put("role", role).put("enabled", enabled).put("classId", classId ?: JSONObject.NULL), token)
