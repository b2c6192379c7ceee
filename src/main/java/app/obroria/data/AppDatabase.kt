/*
 * Builds the app's encrypted Room database over four entity tables and holds its schema history.
 * open loads the SQLCipher native library, gives the key to the SQLCipher open-helper factory so
 * the file is encrypted, and registers the steps 2→3, 3→4 and 4→5, which Room chains up to version
 * 5. A start version with no such chain, such as 1, is dropped and recreated empty.
 */
package app.obroria.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Raising version without adding a matching Migration to open lets the destructive fallback wipe
 * existing data on upgrade.
 */
@Database(
    entities = [ConversationEntity::class, MessageEntity::class, CryptoBlobEntity::class, VaultEntity::class],
    version = 5, exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chat(): ChatDao
    abstract fun cryptoDao(): CryptoDao

    companion object {
        /** v2→v3: медиа, исчезающие сообщения, состояние медиа. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // SQLite will not add a NOT NULL column to an existing table unless it has a default,
            // so each NOT NULL column here has one, and existing rows take that value.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN media TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN burn INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN burnAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN mstate TEXT NOT NULL DEFAULT 'none'")
            }
        }

        /** v3→v4: карточка в сообщении, избранное, таблица хранилища медиа. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN card TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN fav INTEGER NOT NULL DEFAULT 0")
                // After migrating, Room checks this table against VaultEntity and refuses to open
                // if any column, type or key differs.
                db.execSQL("CREATE TABLE IF NOT EXISTS vault_items (id TEXT NOT NULL, name TEXT NOT NULL, mime TEXT NOT NULL, size INTEGER NOT NULL, fkey TEXT NOT NULL, w INTEGER NOT NULL, h INTEGER NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(id))")
            }
        }

        /** v4→v5: состояние диалога, кем оно задано, и эпоха. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE conversations ADD COLUMN dstate TEXT NOT NULL DEFAULT 'active'")
                db.execSQL("ALTER TABLE conversations ADD COLUMN stateBy TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE conversations ADD COLUMN epoch INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun open(context: Context, key: ByteArray): AppDatabase {
            // The native library has to be loaded before the factory opens the file.
            System.loadLibrary("sqlcipher")
            return Room.databaseBuilder(context, AppDatabase::class.java, "obroria.db")
                .openHelperFactory(SupportOpenHelperFactory(key))
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
