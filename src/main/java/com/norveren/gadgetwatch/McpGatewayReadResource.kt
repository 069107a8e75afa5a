/*
 * Reads one resource by URI, then turns the raw contents field from transport.result into text
 * through gateway.content, and an absent field is passed on as null.
 */
package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequestParams

private suspend fun mcpReadResource(
    client: Client,
    transport: McpGateway.BoundedTransport,
    uri: String,
    gateway: McpGateway,
): String {
    client.readResource(ReadResourceRequest(ReadResourceRequestParams(uri)))
    return gateway.content(transport.result["contents"])
}
