/*
 * Hands a finished download to an activity-result launcher, using its string as the launch input,
 * or deletes the file when that cannot happen.
 */
package com.velvatro.app.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal fun bridgeFinishDownload(item: Pair<File, String>, saver: ManagedActivityResultLauncher<String, Uri?>, alive: MutableState<Boolean>, pendingDownload: MutableState<Pair<File, String>?>) {
    // Only one download may be pending, so a second one, or one arriving after teardown, is
    // dropped and its file deleted.
    if (alive.value && pendingDownload.value == null) {
        pendingDownload.value = item
        saver.launch(item.second)
    } else item.first.delete()
}
