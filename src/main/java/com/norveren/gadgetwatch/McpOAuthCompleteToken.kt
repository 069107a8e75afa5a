/*
 * Builds the code-for-token request from the authorization response and hands it to exchange.
 */
package com.norveren.gadgetwatch

import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

/** Exchange the returned authorization code for tokens. */
internal suspend fun McpOAuth.completeTokenExchange(
    service: AuthorizationService,
    response: AuthorizationResponse,
    pending: PendingMcpOAuth,
): TokenResponse {
    // Sending the pending resource keeps the tokens bound to the resource that was authorized.
    val request = response.createTokenExchangeRequest(
        mapOf("resource" to pending.resource),
    )
    return exchange(service, request)
}
