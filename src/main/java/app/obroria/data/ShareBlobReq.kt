package app.obroria.data

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can construct or serialize it.
 */
@Serializable private data class ShareBlobReq(val conv: String)
