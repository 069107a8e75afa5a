/*
 * Sends one listTools page request with the given cursor and ignores the typed response that comes
 * back.
 */
package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.PaginatedRequestParams

private suspend fun mcpDiscoverTools(client: Client, cursor: String) {
    client.listTools(ListToolsRequest(PaginatedRequestParams(cursor = cursor)))
}
