/*
 * Holds a serializable task record whose fields take their defaults when absent from decoded JSON.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class HostTask(
    val id: String,
    val profileId: String = "",
    val prompt: String = "",
    val state: String = "unknown",
    val result: String = "",
    val error: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val sequence: Long = 0,
    val approval: JsonObject? = null,
    val hostId: String = ""
) {
    /**
     * True only for these four states; the default unknown, or any other string, gives false.
     */
    val terminal: Boolean get() = state in setOf("ready", "error", "cancelled", "interrupted")
}
