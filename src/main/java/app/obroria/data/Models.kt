/*
 * Shared Json settings plus lookups that return null instead of throwing when a JsonObject key is
 * missing or has the wrong type.
 */
package app.obroria.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

val appJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/**
 * A number 5 gives null, while the string "5" gives "5"; JSON null also gives null.
 */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.let { if (it.isString) it.content else null }
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
