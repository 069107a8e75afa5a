/*
 * Sends one listPrompts page request with the given cursor, and the typed response from the SDK is
 * not used here.
 */
package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.ListPromptsRequest
import io.modelcontextprotocol.kotlin.sdk.types.PaginatedRequestParams

private suspend fun mcpDiscoverPrompts(client: Client, cursor: String) {
    client.listPrompts(ListPromptsRequest(PaginatedRequestParams(cursor = cursor)))
}
