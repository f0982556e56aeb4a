/*
 * Runs the in-app update flow: on first display it asks the server for update details, shows
 * version, channel and notes, lets the user download the APK, checks its SHA-256, and then opens
 * the system installer through a FileProvider URI. All screen state lives in MutableState holders
 * that the composable creates and passes to check, download and install. The busy flag keeps a
 * check and a download from overlapping. checkedToken ties every later step to the account token
 * captured during the check. The order is always check, then download, then install, and each step
 * compares that token with the current session again, dropping results when the account has
 * changed.
 */
package com.velvatro.app.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.velvatro.app.BuildConfig
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.ui.components.MotionStatus
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks for an app update, downloads and verifies the APK, and hands it
 * to the system installer.
 */
@Composable
fun AppUpdateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val quality = currentUiQuality()
    val scope = rememberCoroutineScope()
    // Holds the parsed server reply. It is null until a check finishes, and it is reset to null
    // whenever an account switch is detected.
    val info = remember { mutableStateOf<UpdateInfo?>(null) }
    // The single status line under the progress area. check, download and install all write to it,
    // including the exception messages they catch.
    val status = remember { mutableStateOf("尚未检查") }
    // True while a check or download coroutine is running. Both functions return early when it is
    // set, and their finally blocks clear it.
    val busy = remember { mutableStateOf(false) }
    // Set only after the hash matches. When it is non-null, the action button becomes Install
    // instead of Download.
    val downloaded = remember { mutableStateOf<File?>(null) }
    // Null means no determinate progress, so a busy check shows the motion indicator. A value from
    // 0 to 1 drives the linear bar during a download.
    val progress = remember { mutableStateOf<Float?>(null) }
    // Token of the account that performed the last successful check.
    val checkedToken = remember { mutableStateOf<String?>(null) }
    // Compared with the server version in hasNewer and shown in the status messages.
    val current = BuildConfig.VERSION_NAME

    // The Unit key makes this run once when the screen enters composition, so an automatic check
    // happens on open; later checks come from the button.
    LaunchedEffect(Unit) {
        check(scope, busy, status, context, current, info, downloaded, checkedToken)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onBack) { Text("返回") }
        Text("应用更新", style = MaterialTheme.typography.headlineMedium)
        GlassSurface(quality, modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(Icons.Outlined.SystemUpdateAlt, null, tint = MaterialTheme.colorScheme.primary)
                Text("当前版本 $current", style = MaterialTheme.typography.titleMedium)
                // Read once so that the display and the button conditions below use the same
                // snapshot of the reply.
                val available = info.value
                if (available != null) {
                    if (available.version.isNotBlank()) {
                        Text("服务器版本 ${available.version}", style = MaterialTheme.typography.bodyLarge)
                    }
                    if (available.channel == "pilot") {
                        Text("试点更新 · 仅管理员或已授权内测账号可获取", color = MaterialTheme.colorScheme.primary)
                    }
                    if (available.notes.isNotBlank()) {
                        Text(available.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                when {
                    // Busy with null progress is a check, so it shows the motion indicator. Busy
                    // with a fraction is a download, so it shows the bar. When not busy, neither
                    // is shown.
                    busy.value && progress.value == null -> MotionStatus(Modifier.size(44.dp))
                    busy.value -> LinearProgressIndicator(
                        progress = { progress.value ?: 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            check(scope, busy, status, context, current, info, downloaded, checkedToken)
                        },
                        enabled = !busy.value,
                    ) {
                        Text("检查更新")
                    }
                    // The Install button takes priority. Download appears only when the server
                    // gave both a version and a URL and hasNewer says the candidate is newer.
                    if (downloaded.value != null) {
                        Button(
                            onClick = { install(context, downloaded, checkedToken, info, status) },
                            enabled = true,
                        ) {
                            Text("安装更新")
                        }
                    } else if (available != null && available.version.isNotBlank() &&
                        available.url.isNotBlank() && hasNewer(current, available)
                    ) {
                        Button(
                            onClick = {
                                download(
                                    scope,
                                    info,
                                    busy,
                                    context,
                                    checkedToken,
                                    downloaded,
                                    status,
                                    progress,
                                )
                            },
                            enabled = !busy.value,
                        ) {
                            Text(if (busy.value) "下载中…" else "下载更新")
                        }
                    }
                }
                Text(
                    "安装由 Android 系统确认；应用不会绕过系统静默安装。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Starts an asynchronous check. The suspend network call runs on Dispatchers.IO, and the reply is
 * copied into info and summarised in status.
 */
private fun check(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    context: Context,
    current: String,
    info: MutableState<UpdateInfo?>,
    downloaded: MutableState<File?>,
    checkedToken: MutableState<String?>,
) {
    // Ignores repeated taps or an overlap with a running download.
    if (busy.value) return
    busy.value = true
    status.value = "正在安全检查更新…"
    scope.launch {
        try {
            // A new CloudSession is built for each read, so the token compared afterwards reflects
            // the session as it is now.
            val session = CloudSession(context)
            val requestToken = session.token
            val json = kotlinx.coroutines.withContext(Dispatchers.IO) { CloudApi.appUpdate(requestToken) }
            // The account may have changed while the request was in flight;
            // discard the stale result in that case.
            if (CloudSession(context).token != requestToken) {
                info.value = null
                downloaded.value = null
                status.value = "账号已切换，请重新检查更新"
                return@launch
            }
            // Remember which account this result belongs to.
            checkedToken.value = requestToken
            // Clears any APK from an earlier result so it cannot be installed against this newer
            // reply.
            downloaded.value = null
            // optString gives an empty string and optInt gives 0 for missing keys. For example, a
            // reply without "url" leaves url blank, and the first status branch then reports that
            // no package is published.
            val found = UpdateInfo(
                version = json.optString("version"),
                url = json.optString("url"),
                notes = json.optString("notes"),
                sha256 = json.optString("sha256"),
                build = json.optString("build"),
                versionCode = json.optInt("versionCode"),
                channel = json.optString("channel"),
            )
            info.value = found
            status.value = when {
                found.version.isBlank() || found.url.isBlank() -> "服务器还没有发布更新包"
                !hasNewer(current, found) -> "当前已是最新版本（$current）"
                else -> "发现${if (found.channel == "pilot") "试点版本" else "新版本"} ${found.version} · 当前 $current"
            }
        } catch (exception: Exception) {
            // Any failure, including network errors, shows the exception message, or a fallback
            // text if there is none.
            status.value = exception.message ?: "检查更新失败"
        } finally {
            // Also runs after return@launch, so busy is cleared on the account-switch path too.
            busy.value = false
        }
    }
}

/**
 * Checks the preconditions synchronously, then downloads, validates and hashes the APK in a
 * coroutine. downloaded is published only when every check passes.
 */
private fun download(
    scope: kotlinx.coroutines.CoroutineScope,
    info: MutableState<UpdateInfo?>,
    busy: MutableState<Boolean>,
    context: Context,
    checkedToken: MutableState<String?>,
    downloaded: MutableState<File?>,
    status: MutableState<String>,
    progress: MutableState<Float?>,
) {
    val update = info.value ?: return
    if (busy.value) return
    // Compares the token recorded at check time with the current one. On a mismatch it discards
    // the reply so the user has to check again.
    if (!sameAccount(context, checkedToken)) {
        info.value = null
        downloaded.value = null
        status.value = "账号已切换，请重新检查更新"
        return
    }
    // Only HTTPS download URLs are accepted; reject before any download starts.
    if (!update.url.startsWith("https://", ignoreCase = true)) {
        status.value = "下载地址必须使用 HTTPS"
        return
    }
    // The APK can only be offered for installation once its SHA256 matches.
    if (update.sha256.isBlank()) {
        status.value = "服务器未提供 APK SHA256，无法校验更新"
        return
    }
    busy.value = true
    // Starting at 0 makes the bar determinate from the moment the download begins.
    progress.value = 0f
    status.value = "正在下载更新…"
    scope.launch {
        try {
            // requireNotNull throws when external storage is unavailable, and the catch below
            // reports that message.
            val directory = requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
            val file = File(directory, "ClassNote-${update.version}.apk")
            // Removes a leftover file with the same version name so that an old partial download
            // is never hashed.
            file.delete()
            // Uses the token from the check rather than the live session, so the download request
            // is made for the account that saw this update.
            val downloadToken = checkedToken.value
            CloudApi.downloadUpdate(update.url, file, downloadToken) { progress.value = it }
            // The account may have changed during the download; the file
            // must not be kept for another account.
            if (CloudSession(context).token != downloadToken) {
                file.delete()
                throw IllegalStateException("账号已切换，请重新检查更新")
            }
            // A missing file or one shorter than 4 bytes is rejected before hashing.
            if (!file.isFile || file.length() < 4L) {
                throw IllegalStateException("更新 APK 下载文件无效")
            }
            val actual = kotlinx.coroutines.withContext(Dispatchers.IO) { sha256(file) }
            // The comparison ignores case because sha256() produces lowercase hex while the server
            // value may be uppercase.
            if (update.sha256.isBlank() || !actual.equals(update.sha256, ignoreCase = true)) {
                file.delete()
                throw IllegalStateException("APK SHA256 校验失败，文件已删除")
            }
            // Reached only after the token and hash checks pass, so any non-null downloaded file
            // has matched the expected hash.
            downloaded.value = file
            status.value = "下载和校验完成，点击“安装更新”继续"
        } catch (exception: Exception) {
            status.value = exception.message ?: "更新下载失败"
        } finally {
            busy.value = false
            progress.value = null
        }
    }
}

/**
 * Runs synchronously on the click. It re-checks the account, makes sure the user allows installs
 * from this app, and then passes the APK to the system installer.
 */
private fun install(
    context: Context,
    downloaded: MutableState<File?>,
    checkedToken: MutableState<String?>,
    info: MutableState<UpdateInfo?>,
    status: MutableState<String>,
) {
    val apk = downloaded.value ?: return
    if (!sameAccount(context, checkedToken)) {
        // On an account switch the verified APK is deleted as well, not only forgotten.
        apk.delete()
        downloaded.value = null
        info.value = null
        status.value = "账号已切换，请重新检查更新"
        return
    }
    // Without the user's permission the installer cannot be launched. The user is sent to this
    // package's settings page and must tap Install again afterwards.
    if (!context.packageManager.canRequestPackageInstalls()) {
        status.value = "请在系统设置中允许课记安装应用，再返回此页点击安装"
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return
    }
    try {
        // The authority is the package name plus ".fileprovider". getUriForFile throws if the
        // APK's directory is not covered by that provider's paths, and the catch reports it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        // The read-permission grant lets the installer open the content URI, and NEW_TASK is
        // needed because the Context may not be an Activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    } catch (exception: Exception) {
        status.value = exception.message ?: "无法打开系统安装器"
    }
}

/** Binds download and installation to the account that actually checked. */
private fun sameAccount(
    context: Context,
    checkedToken: MutableState<String?>,
): Boolean = checkedToken.value == CloudSession(context).token

/**
 * Passes the candidate's version string and versionCode, the current version and the build's
 * version code to AppUpdatePolicy.newer, which contains all the comparison rules.
 */
private fun hasNewer(current: String, candidate: UpdateInfo): Boolean {
    return AppUpdatePolicy.newer(
        candidate.version,
        candidate.versionCode,
        current,
        BuildConfig.VERSION_CODE,
    )
}

/**
 * Streams the file through the digest in 64 KiB chunks, so a large APK is never loaded into memory
 * at once.
 */
private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val count = input.read(buffer)
            // read returns -1 at end of file. A positive count updates only the bytes that were
            // actually filled.
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    // %02x turns each byte into two lowercase hex digits, with negative bytes treated as unsigned,
    // so the 32-byte digest becomes a 64-character string; a byte of -1 becomes "ff".
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}
