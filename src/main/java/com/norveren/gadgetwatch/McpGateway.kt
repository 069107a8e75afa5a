/*
 * Turns response text into a JSON tree, rejecting nesting beyond 64 with McpException("limit")
 * before parsing; malformed JSON and missing or non-string fields raise McpException("protocol").
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Numbers, booleans, JSON null, containers and absent keys all throw.
 */
private fun JsonObject.string(key: String): String = this[key].let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: throw McpException("protocol")
/**
 * Absent gives "", but a present non-string still throws.
 */
private fun JsonObject.optional(key: String): String = if (this[key] == null) "" else string(key)

// Scans brackets outside of string literals and rejects nesting deeper than 64 before parsing.
internal fun boundedMcpJson(text: String): JsonElement {
    var depth = 0
    var quoted = false
    var escaped = false
    for (character in text) {
        when {
            quoted && escaped -> escaped = false
            // The escaped character is skipped, so in "a\"{" the brace stays quoted and uncounted.
            quoted && character == '\\' -> escaped = true
            quoted && character == '"' -> quoted = false
            quoted -> Unit
            character == '"' -> quoted = true
            character == '{' || character == '[' -> if (++depth > 64) throw McpException("limit")
            character == '}' || character == ']' -> depth--
        }
    }
    return try { Json.parseToJsonElement(text) } catch (e: Exception) { throw McpException("protocol") }
}
