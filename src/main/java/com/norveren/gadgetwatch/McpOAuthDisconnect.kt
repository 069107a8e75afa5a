/*
 * Disconnects a connection by writing null into both of its per-connection store entries.
 */
package com.norveren.gadgetwatch

internal suspend fun McpOAuth.disconnectConnection(connectionId: String) {
    // Clear the stored authorization state and any pending authorization.
    store.writeAuthState(connectionId, null)
    store.writePending(connectionId, null)
}
