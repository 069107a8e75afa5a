/*
 * Finishes an OAuth authorization-code flow for one connection: it loads the pending record,
 * checks the redirect intent against it, and consumes it. It then exchanges the code for tokens
 * under a time limit and stores the serialized AuthState.
 */
package com.norveren.gadgetwatch

import android.content.Intent
import kotlinx.coroutines.withTimeout
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService

internal suspend fun McpOAuth.completeConnection(connectionId: String, intent: Intent, service: AuthorizationService) {
    val pending = store.readPending(connectionId) ?: throw McpOAuthException()

    val response = AuthorizationResponse.fromIntent(intent) ?: throw McpOAuthException()

    McpOAuth.validatePending(
        pending,
        response.state,
        response.request.jsonSerializeString(),
        response.request.redirectUri.toString(),
        now(),
    )

    // Consume the pending state so the flow cannot be replayed.
    if (!store.consumePending(connectionId, pending.state)) {
        throw McpOAuthException()
    }

    // Reject explicit authorization errors and any missing or empty code.
    if (AuthorizationException.fromIntent(intent) != null) {
        throw McpOAuthException()
    }
    val code = response.authorizationCode
    if (code.isNullOrBlank()) {
        throw McpOAuthException()
    }

    // AuthState is seeded with the authorization response before update, so the stored JSON holds
    // both the response and the tokens.
    val authState = AuthState(response, null)

    // If the exchange runs past policy.timeoutMillis, withTimeout throws and nothing is written to
    // the store.
    val tokenResponse = withTimeout(policy.timeoutMillis) {
        tokenExchange(service, response, pending)
    }
    authState.update(tokenResponse, null)
    store.writeAuthState(connectionId, authState.jsonSerializeString())
}
