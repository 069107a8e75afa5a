/*
 * Revokes one connection's OAuth token over HTTP, then erases its stored auth state and pending
 * data.
 */
package com.norveren.gadgetwatch

import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.Parameters
import kotlinx.coroutines.withTimeout
import net.openid.appauth.AuthState

// Revokes the stored token at the revocation endpoint, then clears the stored auth state and pending data.
internal suspend fun McpOAuth.revoke(metadata: McpOAuthMetadata, connectionId: String) {
    // Each check throws before any request, so a missing endpoint, auth state, token or client ID
    // leaves storage untouched.
    val revocation = metadata.revocationEndpoint ?: throw McpOAuthException()
    policy.validate(revocation)
    val auth = store.readAuthState(connectionId)?.let(AuthState::jsonDeserialize) ?: throw McpOAuthException()
    // A refresh token is preferred over the access token, and the hint below follows the same
    // choice.
    val token = auth.refreshToken ?: auth.accessToken ?: throw McpOAuthException()
    val clientId = auth.lastAuthorizationResponse?.request?.clientId ?: throw McpOAuthException()
    withTimeout(policy.timeoutMillis) {
        http.preparePost(revocation) {
            setBody(FormDataContent(Parameters.build {
                append("token", token)
                append("client_id", clientId)
                append("token_type_hint", if (auth.refreshToken != null) "refresh_token" else "access_token")
            }))
        }.execute { }
    }
    // Runs only after the request completes within the timeout, so a timeout or a request failure
    // keeps the stored state.
    store.writeAuthState(connectionId, null); store.writePending(connectionId, null)
}
