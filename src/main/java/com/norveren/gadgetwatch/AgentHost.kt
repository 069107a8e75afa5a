/*
 * Serializable record identifying an agent host by id, name and URL.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class AgentHost(
    val id: String,
    val name: String,
    val url: String,
    val deviceId: String = "",
)
