/*
 * Picks the peer-row label in priority order. A chosen person shows their username. Otherwise a
 * non-empty people list prompts the user to pick someone. An empty list shows a notice instead.
 */
package com.velvatro.app.ui.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun RowScope.PeerLabel(person: JSONObject?, people: MutableState<JSONArray>) {
    Text(
        when {
            person != null -> "私信：${person.optString("username")} ▾"
            people.value.length() > 0 -> "选择同班联系人 ▾"
            else -> "当前班级暂无其他联系人，请先在账号页关联班级"
        },
    )
}
