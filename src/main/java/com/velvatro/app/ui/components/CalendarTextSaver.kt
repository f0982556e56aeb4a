/*
 * Writes text as UTF-8 bytes to a content URI.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.net.Uri

internal fun saveCalendar(context: Context, uri: Uri, text: String) {
    // Any failure is swallowed, and a null stream writes nothing.
    runCatching {
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
        }
    }
}
