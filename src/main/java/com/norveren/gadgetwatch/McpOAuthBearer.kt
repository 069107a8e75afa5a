/*
 * Loads a connection's saved AppAuth state, requires it to be authorized, and asks AppAuth for a
 * fresh access token, refreshing if needed. The callback is turned into a coroutine under the
 * policy timeout, and the state is written back whatever the outcome, since a refresh may have
 * changed it.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService

/** Return a fresh access token and persist the AppAuth state afterwards, also on failure. */
internal suspend fun McpOAuth.bearerAction(
    connectionId: String,
    service: AuthorizationService,
): String {
    val serializedState = store.readAuthState(connectionId) ?: throw McpOAuthException()
    val state = AuthState.jsonDeserialize(serializedState)
    if (!state.isAuthorized) throw McpOAuthException()
    // The resource comes from the original authorization request, so refreshed tokens keep the
    // same audience; a state without one is rejected.
    val resource = state.lastAuthorizationResponse
        ?.request
        ?.additionalParameters
        ?.get("resource")
        ?: throw McpOAuthException()
    return try {
        withTimeout(policy.timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                state.performActionWithFreshTokens(
                    service,
                    mapOf("resource" to resource),
                    AuthState.AuthStateAction { token, _, error ->
                        if (error == null && !token.isNullOrBlank()) {
                            continuation.resume(token)
                        } else {
                            continuation.resumeWithException(McpOAuthException())
                        }
                    },
                )
            }
        }
    } finally {
        // NonCancellable lets the write finish even after a timeout or the caller's cancellation.
        withContext(NonCancellable) {
            store.writeAuthState(connectionId, state.jsonSerializeString())
        }
    }
}
