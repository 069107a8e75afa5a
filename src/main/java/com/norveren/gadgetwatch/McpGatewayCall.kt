package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun McpGateway.call(
    toolName: String,
    args: JsonObject,
    client: Client,
    wire: McpGateway.BoundedTransport,
): String {
    // The returned value is unused; the reply is read from wire.result.
    client.callTool(CallToolRequest(CallToolRequestParams(toolName, args)))
    if (wire.result["isError"]?.jsonPrimitive?.booleanOrNull == true) throw McpException("tool")
    val content = wire.result["content"]?.let(::content).orEmpty()
    val structured = wire.result["structuredContent"]?.let {
        // structuredContent, when present, must be a JSON object.
        it as? JsonObject ?: throw McpException("protocol")
    }?.toString().orEmpty()
    // A reply needs content, structuredContent, or both.
    if (wire.result["content"] == null && structured.isEmpty()) throw McpException("protocol")
    // Content "a" with structured "{}" gives "a\n{}"; empty parts are dropped.
    return listOf(content, structured).filter(String::isNotEmpty).joinToString("\n")
}
