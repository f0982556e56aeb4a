/*
 * Opens the Room database through SQLCipher. The passphrase is 32 random bytes made on first use
 * and kept in SecureStore, so it stays the same for this install.
 */
package com.velvatro.app.data.db

import android.content.Context
import android.util.Base64
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.velvatro.app.data.cloud.SecureStore
import java.security.SecureRandom
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

object EncryptedDatabase {
    @Synchronized
    fun passphrase(context: Context): ByteArray {
        val store = SecureStore(context, "database_secure")
        store.get("passphrase")?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        store.put("passphrase", Base64.encodeToString(bytes, Base64.NO_WRAP))
        return bytes
    }

    fun factory(context: Context): SupportSQLiteOpenHelper.Factory = SupportOpenHelperFactory(passphrase(context))
}
