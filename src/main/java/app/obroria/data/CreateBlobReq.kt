package app.obroria.data

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build or serialize the request.
 */
@Serializable private data class CreateBlobReq(val conv: String, val size: Long, val ttl: Long)
