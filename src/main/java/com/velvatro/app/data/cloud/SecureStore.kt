/*
 * A small encrypted key-value store: values are sealed with the device key (PrivateFiles) and kept
 * in the private preferences file of the given name. Android hands out one preferences object per
 * name in a process, so every SecureStore of one name sees the others' writes at once.
 */
package com.velvatro.app.data.cloud

import android.content.Context
import android.util.Base64
import com.velvatro.app.util.PrivateFiles

class SecureStore(context: Context, name: String) {
    private val prefs = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The stored value, or null when absent or no longer readable with the device key. */
    fun get(key: String): String? = prefs.getString(key, null)?.let { stored ->
        runCatching { String(PrivateFiles.open(Base64.decode(stored, Base64.NO_WRAP)), Charsets.UTF_8) }.getOrNull()
    }

    fun put(key: String, value: String) {
        prefs.edit().putString(key, Base64.encodeToString(PrivateFiles.seal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)).commit()
    }

    fun remove(key: String) { prefs.edit().remove(key).commit() }

    fun clear() { prefs.edit().clear().commit() }
}
