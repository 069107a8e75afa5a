/*
 * Serializable MCP connection settings; absent fields default to http transport, no auth, enabled,
 * and no enabled tools.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class McpConnection(
    val id: String,
    val name: String,
    val url: String,
    val transport: String = "http",
    val auth: String = "none",
    val enabled: Boolean = true,
    val enabledTools: List<String> = emptyList(),
)
