package app.obroria

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Pedido usado pelas chamadas; delega a [request]. */
suspend fun Repository.callRequest(method: String, params: Map<String, JsonElement>): JsonObject = request(method, params)
