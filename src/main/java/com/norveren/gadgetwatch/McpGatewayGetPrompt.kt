/*
 * Fetches a prompt and renders each of its messages as one "role: content" line, reading them from
 * transport.result after getPrompt returns. A missing or non-array messages key, or a message
 * without content, raises McpException("protocol"), and an empty array gives an empty string.
 */
package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequest
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequestParams
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

private suspend fun mcpGetPrompt(
    client: Client,
    transport: McpGateway.BoundedTransport,
    name: String,
    args: Map<String, String>,
    gateway: McpGateway,
): String {
    client.getPrompt(GetPromptRequest(GetPromptRequestParams(name, arguments = args)))
    val messages = transport.result["messages"] as? JsonArray ?: throw McpException("protocol")
    return messages.joinToString("\n") { error ->
        val message = error.jsonObject
        "${string(message, "role")}: ${
            gateway.content(
                JsonArray(listOf(message["content"] ?: throw McpException("protocol"))),
            )
        }"
    }
}
