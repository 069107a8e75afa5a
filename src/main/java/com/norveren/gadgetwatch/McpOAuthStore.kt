/*
 * Declares per-connection storage for serialized OAuth auth state and pending authorizations;
 * revocation writes null to both to clear them.
 */
package com.norveren.gadgetwatch

interface McpOAuthStore {
    suspend fun readAuthState(connectionId: String): String?
    suspend fun writeAuthState(connectionId: String, serialized: String?)
    suspend fun readPending(connectionId: String): PendingMcpOAuth?
    suspend fun writePending(connectionId: String, pending: PendingMcpOAuth?)
    suspend fun consumePending(connectionId: String, expectedState: String): Boolean
}
