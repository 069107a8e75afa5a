/*
 * Runs one tool call and flattens its reply to text, which is read from transport.result once
 * client.callTool returns. A true isError raises McpException("tool"). Otherwise the content text
 * and the serialized structuredContent object are joined with a newline and empty parts are
 * dropped, so "hi" and {"a":1} give "hi\n{"a":1}".
 */
package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

private suspend fun mcpCallTool(
    client: Client,
    transport: McpGateway.BoundedTransport,
    toolName: String,
    args: JsonObject,
    gateway: McpGateway,
): String {
    client.callTool(CallToolRequest(CallToolRequestParams(toolName, arguments = args)))
    val result = transport.result
    if (result["isError"]?.jsonPrimitive?.booleanOrNull == true) throw McpException("tool")
    val content = result["content"]?.let(gateway::content).orEmpty()
    val structured =
        when (val value = result["structuredContent"]) {
            null -> ""
            is JsonObject -> value.toString()
            else -> throw McpException("protocol")
        }
    // Throws only when both keys are absent, because an empty structuredContent object still
    // serializes to {}.
    if (result["content"] == null && structured.isEmpty()) throw McpException("protocol")
    return listOf(content, structured).filter(String::isNotEmpty).joinToString("\n")
}
