/*
 * Immutable value holding a tool call's id, name and JSON arguments.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.json.JsonObject

data class AgentToolCall(
    val id: String,
    val name: String,
    val arguments: JsonObject,
)
