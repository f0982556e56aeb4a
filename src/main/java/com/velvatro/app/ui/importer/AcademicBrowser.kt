/*
 * Starts AcademicBrowserActivity for a school URL and returns the extracted text from
 * AcademicPageResults to the caller. A random nonce goes out with the intent, and only a result
 * carrying it back is accepted. The callbacks are read through updated state, so new lambdas after
 * recomposition do not restart the launch.
 */
package com.velvatro.app.ui.importer

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.velvatro.app.data.importer.AcademicPageResults
import java.util.UUID

@Composable
internal fun AcademicBrowser(
    url: String,
    onDismiss: () -> Unit,
    onExtracted: (String) -> Unit,
) {
    val context = LocalContext.current
    // Identifies this launch so only its own extraction result is accepted.
    val nonce = remember(url) { UUID.randomUUID().toString() }
    // The result callback is registered once, so it reads these to reach the latest lambdas.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentOnExtracted by rememberUpdatedState(onExtracted)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val extracted = if (
            result.resultCode == Activity.RESULT_OK &&
            result.data?.getStringExtra("extraction-id") == nonce
        ) AcademicPageResults.take(nonce) else null
        // Clears the entry even on mismatch or cancel, so no stored result is left behind.
        AcademicPageResults.clear(nonce)
        if (extracted != null) currentOnExtracted(extracted) else {
            // An OK result with no matching stored text shows a toast before dismissing; a cancel
            // dismisses silently.
            if (result.resultCode == Activity.RESULT_OK) Toast.makeText(context, "页面读取已中断，请重新打开课表并读取。", Toast.LENGTH_LONG).show()
            currentOnDismiss()
        }
    }
    // The launch is keyed on url and nonce, so it runs once per URL rather than on every
    // recomposition.
    LaunchedEffect(url, nonce) {
        launcher.launch(Intent(context, AcademicBrowserActivity::class.java)
            .putExtra("school-url", url).putExtra("extraction-id", nonce))
    }
}
