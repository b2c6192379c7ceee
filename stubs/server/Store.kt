// Stand-in for the app's server: the in-memory state (users, tenants, sessions, keys, frames, calls) loaded from seed.json.
package app.obroria.stub

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonObject

/** Error that becomes `{"error": code, "message": …}` with [status] over REST, or an err frame over the socket. */
class ApiError(val status: Int, val code: String, message: String = code, val retryAfter: Long = 0) : RuntimeException(message)

class Tenant(val id: String, val name: String, val licenseExpiresAt: Instant) {
    fun expired(now: Instant = Instant.now()) = !now.isBefore(licenseExpiresAt)
    /** Whole days left, rounded up; 0 once expired. */
    fun daysLeft(now: Instant = Instant.now()): Int {
        val ms = licenseExpiresAt.toEpochMilli() - now.toEpochMilli()
        return if (ms <= 0) 0 else ((ms + DAY_MS - 1) / DAY_MS).toInt()
    }
    companion object { const val DAY_MS = 86_400_000L }
}

/** The one signed-in device of a user; its id goes into every access token as `sid`. */
class Session(val id: String, val device: DeviceInfo, var refreshToken: String) {
    var pushToken: String? = null
    var pushProvider: String? = null
    var wipePending = false
}

class Keys(
    var registrationId: Int,
    var identityKey: String,
    var signedPrekey: SignedKeyDto,
    var kyberPrekey: SignedKeyDto,
    val oneTime: ArrayDeque<OneTimeDto> = ArrayDeque(),
)

class User(val id: String, val username: String, val name: String, val tenant: Tenant, var passwordHash: String, var blocked: Boolean) {
    var session: Session? = null
    var keys: Keys? = null
    /** Last seq handed out to a pushed frame of this user. */
    var seq = 0L
    /** Stored pushed frames (each carries its `seq`), replayed after the client's `last_seq`. */
    val outbox = ArrayList<JsonObject>()
    /** Ids of the users this user blocks (their msg, conv.direct and relay to this user are refused). */
    val blocking = HashSet<String>()

    fun view(now: Instant = Instant.now()) = UserView(
        id = id, username = username, name = name, tenant = tenant.id,
        license_days = tenant.daysLeft(now), license_expires_at = tenant.licenseExpiresAt.toString(),
    )
}

/** A direct or group conversation; [members] are user ids. Direct: pending → active | declined, or left. See [Chats]. */
class Conversation(val id: String, val kind: String, val title: String, val members: MutableList<String>, val createdBy: String = members.firstOrNull() ?: "") {
    var state = "active"
    var stateBy = ""
    var epoch = 0
}

/** One brokered call, kept for the call log. Times are epoch milliseconds. */
class CallRecord(val id: String, val conv: String, val caller: String, val callee: String, val media: String, val startedAt: Long) {
    var answered = false
    var answeredAt: Long? = null
    var endedAt: Long? = null
    var endReason: String? = null
    val active get() = endedAt == null
}

/** Failed-attempt counter for one key (a username for login, a user for password checks). */
class Throttle { var failures = 0; var lockedUntil = 0L }

class Store(
    val tenants: Map<String, Tenant>,
    users: List<User>,
    conversations: List<Conversation>,
    val ice: List<JsonObject>,
    val update: JsonObject,
) {
    /** Every read or write of the state below, and every socket send, happens while holding this. */
    val lock = Any()
    val usersById = LinkedHashMap<String, User>().apply { users.forEach { put(it.id, it) } }
    val conversations = LinkedHashMap<String, Conversation>().apply { conversations.forEach { put(it.id, it) } }
    val calls = ArrayList<CallRecord>()
    val throttles = HashMap<String, Throttle>()

    fun byName(username: String): User? = usersById.values.firstOrNull { it.username.equals(username.trim(), ignoreCase = true) }

    companion object {
        fun load(seedFile: File, now: Instant = Instant.now()): Store {
            val seed = StubJson.decodeFromString(Seed.serializer(), seedFile.readText())
            val tenants = seed.tenants.associate { t ->
                // license_expires_at (ISO-8601) wins; else license_days from now (negative = already expired).
                val exp = t.license_expires_at?.let { Instant.parse(it) }
                    ?: now.truncatedTo(ChronoUnit.SECONDS).plusMillis((t.license_days ?: 365).toLong() * Tenant.DAY_MS)
                t.id to Tenant(t.id, t.name.ifEmpty { t.id }, exp)
            }
            val users = seed.users.map { u ->
                val tenant = tenants[u.tenant] ?: error("user ${u.username}: unknown tenant ${u.tenant}")
                User(u.id, u.username, u.name.ifEmpty { u.username }, tenant, Passwords.hash(u.password), u.blocked)
            }
            val byName = users.associateBy { it.username }
            val convs = seed.conversations.map { c ->
                Conversation(c.id, c.kind, c.title, c.members.map { m -> (byName[m] ?: users.firstOrNull { it.id == m } ?: error("conversation ${c.id}: unknown member $m")).id }.toMutableList())
            }
            return Store(tenants, users, convs, seed.ice, seed.update)
        }
    }
}

/** PBKDF2-HMAC-SHA256 password hashes, stored as `pbkdf2$iterations$saltHex$hashHex`. */
object Passwords {
    private const val ITERATIONS = 100_000
    private val random = SecureRandom()

    fun hash(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return "pbkdf2\$$ITERATIONS\$${hex(salt)}\$${hex(derive(password, salt, ITERATIONS))}"
    }

    fun verify(password: String, stored: String): Boolean {
        val p = stored.split('$')
        if (p.size != 4 || p[0] != "pbkdf2") return false
        return MessageDigest.isEqual(derive(password, unhex(p[2]), p[1].toInt()), unhex(p[3]))
    }

    /** Same rule as the app's setup screen: at least 12 characters and 3 of lower/upper/digit/other. */
    fun strong(p: String): Boolean =
        p.length >= 12 && listOf(
            p.any { it.isLowerCase() }, p.any { it.isUpperCase() }, p.any { it.isDigit() }, p.any { !it.isLetterOrDigit() },
        ).count { it } >= 3

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
