/*
 * Serializable device details; with kotlinx defaults, property names such as build_version become
 * the encoded keys.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(val identifier: String, val model: String, val os: String, val build_version: String)
