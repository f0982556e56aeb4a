/*
 * Host stand-in for SQLCipher's net.zetetic.database.sqlcipher.SupportOpenHelperFactory (sqlcipher-android),
 * whose native library cannot load on the JVM. It hands the database on to the framework SQLite that
 * Robolectric provides; the file is therefore not encrypted on the host. Used on the test class path only.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        require(password.isNotEmpty()) { "SQLCipher needs a passphrase" }
        return FrameworkSQLiteOpenHelperFactory().create(configuration)
    }
}
