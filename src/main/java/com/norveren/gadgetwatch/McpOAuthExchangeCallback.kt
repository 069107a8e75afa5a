/*
 * Bridges AppAuth's callback-style token request into a coroutine: the callback resumes the
 * waiting CancellableContinuation once, either with the TokenResponse or with McpOAuthException.
 */
package com.norveren.gadgetwatch

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

// Resumes the suspended token exchange with AppAuth's callback result.
private class McpOAuthExchangeCallback(
    private val continuation: CancellableContinuation<TokenResponse>,
) : AuthorizationService.TokenResponseCallback {
    override fun onTokenRequestCompleted(response: TokenResponse?, exception: AuthorizationException?) {
        // Any AppAuth error or a null response becomes a bare McpOAuthException, so the original
        // error details are dropped.
        if (exception != null || response == null) {
            continuation.resumeWithException(McpOAuthException())
        } else {
            continuation.resume(response)
        }
    }
}
