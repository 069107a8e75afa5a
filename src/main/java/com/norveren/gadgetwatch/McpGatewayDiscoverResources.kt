/*
 * Sends one listResources page request with the given cursor and discards the typed response that
 * the SDK returns.
 */
package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.PaginatedRequestParams

private suspend fun mcpDiscoverResources(client: Client, cursor: String) {
    client.listResources(ListResourcesRequest(PaginatedRequestParams(cursor = cursor)))
}
