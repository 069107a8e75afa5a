/*
 * Turns an AppAuth authorization response into a token response by building a code-exchange
 * request and passing it to exchange.
 */
package com.norveren.gadgetwatch

import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

internal suspend fun McpOAuth.tokenExchange(
    service: AuthorizationService,
    response: AuthorizationResponse,
    pending: PendingMcpOAuth,
): TokenResponse {
    // Sends the pending flow's resource as an extra token-request parameter.
    val request: TokenRequest = response.createTokenExchangeRequest(mapOf("resource" to pending.resource))
    return exchange(service, request)
}
