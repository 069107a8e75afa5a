/*
 * Revokes a connection's stored OAuth token at the provider's revocation endpoint, then clears
 * that connection's saved auth state and pending authorization.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.withTimeout
import net.openid.appauth.AuthState

internal suspend fun McpOAuth.revokeToken(metadata: McpOAuthMetadata, connectionId: String) {
    val endpoint = metadata.revocationEndpoint ?: throw McpOAuthException()
    policy.validate(endpoint)
    val state = store.readAuthState(connectionId)
        ?.let(AuthState::jsonDeserialize) ?: throw McpOAuthException()
    // The refresh token is preferred over the access token.
    val token = state.refreshToken ?: state.accessToken ?: throw McpOAuthException()
    val clientId = state.lastAuthorizationResponse?.request?.clientId
        ?: throw McpOAuthException()
    withTimeout(policy.timeoutMillis) {
        sendRevocationRequest(endpoint, token, clientId, state)
    }
    // Skipped if the request throws or times out, which keeps the stored state.
    store.writeAuthState(connectionId, null)
    store.writePending(connectionId, null)
}
