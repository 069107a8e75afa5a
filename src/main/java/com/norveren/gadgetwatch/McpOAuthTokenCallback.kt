/*
 * Bridges AppAuth's callback-based token request to a coroutine: a caller suspends on a
 * continuation, and this callback resumes it once.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CancellableContinuation
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

/**
 * Resumes the continuation with the token response, or with McpOAuthException
 * when the request failed or returned no response.
 */
internal class McpOAuthTokenCallback(
    private val continuation: CancellableContinuation<TokenResponse>,
) : AuthorizationService.TokenResponseCallback {

    override fun onTokenRequestCompleted(response: TokenResponse?, exception: AuthorizationException?) {
        // An exception takes precedence over a response, so a non-null response paired with an
        // error still fails.
        val result = if (exception != null || response == null) {
            Result.failure(McpOAuthException())
        } else {
            Result.success(response)
        }
        continuation.resumeWith(result)
    }
}
