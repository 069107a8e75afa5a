/*
 * Immutable value describing a tool by name, description and JSON input schema.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.json.JsonObject

data class AgentToolDefinition(val name: String, val description: String, val inputSchema: JsonObject)
