/*
 * Fetches a class-circle message attachment from the cloud API and opens it, turning any failure
 * into an errorState message.
 */
package com.velvatro.app.ui.community

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import java.util.concurrent.CancellationException
import org.json.JSONObject

private suspend fun openClassCircleAttachment(
    room: String,
    messageId: String,
    attachment: JSONObject,
    token: String,
    context: Context,
    errorState: MutableState<String>,
) {
    try {
        // Private messages use a path without a room segment; any other room value is inserted
        // into the path verbatim.
        val path = when (room) {
            "private" -> "/api/class-circle/messages/$messageId/attachments/${attachment.optString("id")}"
            else -> "/api/class-circle/rooms/$room/messages/$messageId/attachments/${attachment.optString("id")}"
        }
        val response = CloudApi.call(path, token = token)
        openAttachment(context, response.getJSONObject("attachment"))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errorState.value = error.message ?: "附件打开失败"
    }
}
