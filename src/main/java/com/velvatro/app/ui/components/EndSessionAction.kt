/*
 * Ends the cloud session belonging to the token captured when the action was made, trying a
 * schedule sync first.
 */
package com.velvatro.app.ui.components

import android.content.Context
import androidx.compose.runtime.State
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync

internal class EndSessionAction(
  private val context: Context,
  private val session: CloudSession,
  private val capturedToken: String?,
  private val invalidated: State<(() -> Unit)?>
) {
  suspend fun perform() {
    // Does nothing if the captured token is no longer current, for example after a logout or
    // another login.
    if (session.token != capturedToken) return
    // Push the latest schedule before ending the session; failures are ignored.
    runCatching {
      if (!capturedToken.isNullOrBlank()) CloudSync(context).syncSchedule(capturedToken)
    }
    if (session.token != capturedToken) return
    // Clear only if no other login replaced the token while syncing.
    session.clear()
    // The invalidation callback is read at call time and runs only after the session is cleared.
    invalidated.value?.invoke()
  }
}

internal suspend fun bridgeEndSession(session: CloudSession, capturedToken: String?, context: Context, invalidated: State<(() -> Unit)?>) =
  EndSessionAction(context, session, capturedToken, invalidated).perform()
