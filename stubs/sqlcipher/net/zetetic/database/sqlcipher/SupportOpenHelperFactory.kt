package net.zetetic.database.sqlcipher

// Stand-in for SQLCipher's open-helper factory: its JNI layer has no JVM build, so on this host the
// database is opened by androidx.sqlite's framework factory (plain SQLite, the key is not applied).

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("UNUSED_PARAMETER") password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
