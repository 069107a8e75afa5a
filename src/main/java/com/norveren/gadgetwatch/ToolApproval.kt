/*
 * Immutable value record pairing a tool name and its JSON arguments with profile, connection and
 * revision identifiers.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.json.JsonObject

/**
 * As a data class it compares by all fields, and manual defaults to false when omitted.
 */
data class ToolApproval(
    val id: String,
    val profileId: String,
    val connectionId: String,
    val connectionName: String,
    val tool: String,
    val arguments: JsonObject,
    val revision: String,
    val manual: Boolean = false
)
