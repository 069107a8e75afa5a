/*
 * Sends one listResourceTemplates page request with the given cursor and leaves the typed response
 * from the client unused.
 */
package com.norveren.gadgetwatch

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.ListResourceTemplatesRequest
import io.modelcontextprotocol.kotlin.sdk.types.PaginatedRequestParams

private suspend fun mcpDiscoverTemplates(client: Client, cursor: String) {
    client.listResourceTemplates(ListResourceTemplatesRequest(PaginatedRequestParams(cursor = cursor)))
}
