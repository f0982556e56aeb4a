/*
 * Shows the signed-in user's UID as a small label, read from the "user" object of the account
 * snapshot.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AccountScreenUidLabel(
    private val snapshot: MutableState<JSONObject?>
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        // A blank uid falls back to the user's id
        val uid = accountScreenSnapshot(snapshot)?.optJSONObject("user")?.optString("uid")
            ?.ifBlank { accountScreenSnapshot(snapshot)?.optJSONObject("user")?.optString("id").orEmpty() }
            .orEmpty()
        Text("UID：$uid", style = MaterialTheme.typography.labelSmall)
    }
}
