// Stand-in for the app's server: JSON bodies, field names as the client's DTOs spell them.
package app.obroria.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val StubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

@Serializable data class DeviceInfo(val identifier: String, val model: String = "", val os: String = "", val build_version: String = "")
@Serializable data class LoginReq(val username: String, val password: String, val device: DeviceInfo)
@Serializable data class RefreshReq(val refresh_token: String)
@Serializable data class PasswordReq(val password: String)
@Serializable data class ChangePasswordReq(val current_password: String, val new_password: String)
@Serializable data class PushTokenReq(val provider: String = "", val token: String)

@Serializable
data class UserView(
    val id: String,
    val username: String,
    val name: String = "",
    val avatar: String = "",
    val status: String = "",
    val tenant: String = "",
    val license_days: Int = 0,
    val license_expires_at: String = "",
)

@Serializable
data class TokenResp(
    val access_token: String,
    val refresh_token: String,
    val expires_in: Int = 0,
    val user: UserView? = null,
    val device_replaced: Boolean = false,
)

@Serializable data class SignedKeyDto(val id: Int, val pub: String, val sig: String)
@Serializable data class OneTimeDto(val id: Int, val pub: String)

@Serializable
data class UploadDto(
    val registration_id: Int,
    val identity_key: String,
    val signed_prekey: SignedKeyDto,
    val kyber_prekey: SignedKeyDto,
    val one_time: List<OneTimeDto> = emptyList(),
    val replace: Boolean = false,
)

@Serializable
data class BundleDto(
    val user_id: String,
    val device_id: Int = 1,
    val registration_id: Int,
    val identity_key: String,
    val signed_prekey: SignedKeyDto,
    val kyber_prekey: SignedKeyDto,
    val one_time: OneTimeDto? = null,
)

@Serializable data class KeyCountDto(val count: Int = 0, val registered: Boolean = false, val identity_key: String? = null)

@Serializable data class ErrorBody(val error: String, val message: String = "")

// ---- seed file ----
@Serializable data class SeedTenant(val id: String, val name: String = "", val license_days: Int? = null, val license_expires_at: String? = null)
@Serializable data class SeedUser(val id: String, val username: String, val password: String, val name: String = "", val tenant: String, val blocked: Boolean = false)
@Serializable data class SeedConversation(val id: String, val kind: String = "direct", val title: String = "", val members: List<String>)
@Serializable
data class Seed(
    val tenants: List<SeedTenant>,
    val users: List<SeedUser>,
    val conversations: List<SeedConversation> = emptyList(),
    val ice: List<kotlinx.serialization.json.JsonObject> = emptyList(),
    /** The newest app build offered to clients: code, name, url, notes. */
    val update: kotlinx.serialization.json.JsonObject = kotlinx.serialization.json.JsonObject(emptyMap()),
)
