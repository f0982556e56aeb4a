/*
 * Used as a no-argument callback that clears the shared notice selection to null.
 */
package com.velvatro.app.notice

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class NoticeSelectClear(private val selected: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() { selected.value = null }
}
