/*
 * Shows a person's username; optString yields an empty string when the key is absent.
 */
package com.velvatro.app.ui.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun PersonName(person: JSONObject) {
    Text(person.optString("username"))
}
