/*
 * Serializable record of one tool: connection id, name, description, JSON input schema and
 * revision.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When readOnlyHint is absent from decoded input, it takes its default of false.
 */
@Serializable
data class McpTool(
    val connectionId: String,
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val revision: String,
    val readOnlyHint: Boolean = false,
)
