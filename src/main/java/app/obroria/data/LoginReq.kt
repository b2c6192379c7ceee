package app.obroria.data

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys; device is sent as a nested object.
 */
@Serializable data class LoginReq(val username: String, val password: String, val device: DeviceInfo)
