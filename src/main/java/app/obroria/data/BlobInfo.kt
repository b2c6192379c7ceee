/*
 * Serializable record of one blob's size, offset and readiness.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable data class BlobInfo(val id: String, val size: Long, val offset: Long = 0, val ready: Boolean = false)
