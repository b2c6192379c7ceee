/*
 * Holds the app's session, lock, setup and display state as typed properties, each reading and
 * writing one key of a single encrypted preferences file. Every getter returns a fixed default
 * when its key is absent, and every setter saves through apply(). Two generated secrets, the
 * device identifier and the database key, are created on first read and then reused. clearSession
 * removes login, lock and verifier state but leaves those secrets and the display settings.
 * wipeAll removes everything.
 */
package app.obroria.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import java.util.UUID

/**
 * Session state, kept in EncryptedSharedPreferences (keys AES-256-SIV, values
 * AES-256-GCM, master key from the Android Keystore) rather than plain SharedPreferences.
 */
class Prefs(context: Context) {

    /**
     * Building the master key creates it in the Keystore on first use. All accessors below share
     * this one "obroria_secure" file.
     */
    private val sp: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "obroria_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // --- Session tokens & identity ---
    var accessToken: String? get() = sp.getString("access", null); set(v) { sp.edit().putString("access", v).apply() }
    /**
     * Setters use apply(), which updates the in-memory values at once and writes to disk in the
     * background.
     */
    var refreshToken: String? get() = sp.getString("refresh", null); set(v) { sp.edit().putString("refresh", v).apply() }
    var userId: String? get() = sp.getString("user_id", null); set(v) { sp.edit().putString("user_id", v).apply() }
    var username: String? get() = sp.getString("username", null); set(v) { sp.edit().putString("username", v).apply() }
    /**
     * Reads 0 until a value is stored.
     */
    var bgStyle: Int get() = sp.getInt("bg_style", 0); set(v) { sp.edit().putInt("bg_style", v).apply() }
    var themeMode: Int get() = sp.getInt("theme_mode", 0); set(v) { sp.edit().putInt("theme_mode", v).apply() }
    /**
     * A missing key reads as an empty string, never null.
     */
    var wipeDiag: String get() = sp.getString("wipe_diag", "") ?: ""; set(v) { sp.edit().putString("wipe_diag", v).apply() }
    /**
     * Stays false until set, and clearSession does not reset it.
     */
    var permsDone: Boolean get() = sp.getBoolean("perms_done", false); set(v) { sp.edit().putBoolean("perms_done", v).apply() }
    var myNick: String get() = sp.getString("my_nick", "") ?: ""; set(v) { sp.edit().putString("my_nick", v).apply() }
    /** Stored comma-separated; blank entries are dropped. */
    var hiddenConvs: Set<String>
        get() = (sp.getString("hidden_convs", "") ?: "").split(',').filter { it.isNotBlank() }.toSet()
        set(v) { sp.edit().putString("hidden_convs", v.joinToString(",")).apply() }
    /** Favourite conversations, stored comma-separated like hiddenConvs. */
    var favConvs: Set<String>
        get() = (sp.getString("fav_convs", "") ?: "").split(',').filter { it.isNotBlank() }.toSet()
        set(v) { sp.edit().putString("fav_convs", v.joinToString(",")).apply() }
    /** Stored as JSON; falls back to defaults when missing or unparseable. */
    var contactOrg: ContactOrg
        get() = sp.getString("contact_org", null)
            ?.let { runCatching { appJson.decodeFromString(ContactOrg.serializer(), it) }.getOrNull() }
            ?: ContactOrg()
        set(v) { sp.edit().putString("contact_org", appJson.encodeToString(ContactOrg.serializer(), v)).apply() }
    /** -1 = never set. */
    var callsSeenAt: Long get() = sp.getLong("calls_seen", -1L); set(v) { sp.edit().putLong("calls_seen", v).apply() }
    /** Stored comma-separated; blank entries are dropped. */
    var hiddenCalls: Set<String>
        get() = (sp.getString("hidden_calls", "") ?: "").split(',').filter { it.isNotBlank() }.toSet()
        set(v) { sp.edit().putString("hidden_calls", v.joinToString(",")).apply() }
    /**
     * Reads empty when unset, and clearSession removes it.
     */
    var licenseExpires: String get() = sp.getString("license_expires", "") ?: ""; set(v) { sp.edit().putString("license_expires", v).apply() }

    /**
     * Reads 0 when absent. clearSession removes it, so a new session counts from 0.
     */
    var lastSeq: Long get() = sp.getLong("last_seq", 0L); set(v) { sp.edit().putLong("last_seq", v).apply() }

    /**
     * clearSession removes this count, which makes it read 0 again.
     */
    var failedUnlocks: Int get() = sp.getInt("failed_unlocks", 0); set(v) { sp.edit().putInt("failed_unlocks", v).apply() }

    /**
     * clearSession does not remove this key, unlike setupStage below.
     */
    var setupDoneFor: String? get() = sp.getString("setup_done_for", null); set(v) { sp.edit().putString("setup_done_for", v).apply() }

    /**
     * clearSession removes this key, so it reads 0 again afterwards.
     */
    var setupStage: Int get() = sp.getInt("setup_stage", 0); set(v) { sp.edit().putInt("setup_stage", v).apply() }

    /**
     * Defaults to 60,000 ms, one minute. clearSession keeps it.
     */
    var lockTimeoutMs: Long get() = sp.getLong("lock_timeout", 60_000L); set(v) { sp.edit().putLong("lock_timeout", v).apply() }

    // --- App lock ---
    var locked: Boolean get() = sp.getBoolean("locked", false); set(v) { sp.edit().putBoolean("locked", v).apply() }
    /** Stored as separate salt and hash entries; null when either is missing. */
    var passwordVerifier: PasswordVerifier.Record?
        get() {
            // If either half is missing, the getter returns null instead of a Record with an empty
            // field.
            val s = sp.getString("pw_salt", null) ?: return null
            val h = sp.getString("pw_hash", null) ?: return null
            // Setting null removes both entries in one edit, so the salt and hash are never left
            // half-present by this setter.
            return PasswordVerifier.Record(s, h)
        }
        set(v) { sp.edit().apply { if (v == null) { remove("pw_salt"); remove("pw_hash") } else { putString("pw_salt", v.salt); putString("pw_hash", v.hash) } }.apply() }

    /** Stored as separate salt and hash entries; null when either is missing. */
    var vaultVerifier: PasswordVerifier.Record?
        get() {
            // A separate pair from the app-lock verifier; clearSession removes both pairs.
            val s = sp.getString("vpw_salt", null) ?: return null
            val h = sp.getString("vpw_hash", null) ?: return null
            return PasswordVerifier.Record(s, h)
        }
        set(v) { sp.edit().apply { if (v == null) { remove("vpw_salt"); remove("vpw_hash") } else { putString("vpw_salt", v.salt); putString("vpw_hash", v.hash) } }.apply() }

    /**
     * Reads 0 when absent, and clearSession does not reset it.
     */
    var backgroundAt: Long get() = sp.getLong("bg_at", 0L); set(v) { sp.edit().putLong("bg_at", v).apply() }
    /**
     * Removed by clearSession, so it reads null afterwards.
     */
    var pushTokenSent: String? get() = sp.getString("push_sent", null); set(v) { sp.edit().putString("push_sent", v).apply() }

    /**
     * Needs both the refresh token and the user id to be non-empty; the access token plays no
     * part.
     */
    val loggedIn: Boolean get() = !refreshToken.isNullOrEmpty() && !userId.isNullOrEmpty()

    /** Per-install identifier, generated and stored on first use. */
    fun getDeviceIdentifier(): String =
        sp.getString("device_identifier", null) ?: UUID.randomUUID().toString().also {
            // Saved on first use, so later calls return the same id. clearSession keeps it and
            // wipeAll removes it.
            sp.edit().putString("device_identifier", it).apply()
        }

    /**
     * Database passphrase as hex ASCII bytes, generated once from 32 random bytes
     * and stored in the encrypted prefs.
     */
    fun databaseKey(): ByteArray {
        // A stored key is reused, which keeps the database readable across calls and across
        // clearSession.
        var hex = sp.getString("db_key", null)
        if (hex == null) {
            // Only on first call: 32 random bytes become 64 hex characters.
            val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
            hex = raw.joinToString("") { "%02x".format(it) }
            sp.edit().putString("db_key", hex).apply()
        }
        // Returns the ASCII bytes of the hex text, not the raw random bytes, so the result is 64
        // bytes long.
        return hex.toByteArray(Charsets.US_ASCII)
    }

    /**
     * Logs out without losing local data: the database key, device id, theme, nick, hidden lists,
     * setup_done_for and lock timeout all remain.
     */
    fun clearSession() {
        // All removals go through one editor and one apply, so they are saved together.
        sp.edit()
            .remove("access").remove("refresh").remove("user_id").remove("username")
            .remove("license_expires").remove("last_seq")
            .remove("failed_unlocks").remove("locked")
            .remove("pw_salt").remove("pw_hash").remove("vpw_salt").remove("vpw_hash")
            .remove("push_sent").remove("setup_stage").remove("contact_org")
            .apply()
    }

    /** Clears every stored value, including the database key. */
    fun wipeAll() { sp.edit().clear().apply() }
}
