/*
 * Checks the redirect URI, every metadata endpoint, the client id and the scopes, then builds an
 * AppAuth authorization-code request with a random state and a resource parameter. The serialized
 * request is stored as the connection's pending record before it is returned, so the later
 * callback can be matched by state and exchanged with the same resource.
 */
package com.norveren.gadgetwatch

import android.net.Uri
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/** Build an authorization request and persist its pending state. */
internal suspend fun McpOAuth.authorizationRequest(
    redirectUri: String,
    metadata: McpOAuthMetadata,
    clientId: String,
    scopes: List<String>,
    connectionId: String,
): AuthorizationRequest {
    // All checks run before the configuration is built or the store is written.
    McpOAuth.validateRedirect(redirectUri)
    policy.validate(metadata.resource)
    policy.validate(metadata.issuer)
    policy.validate(metadata.authorizationEndpoint)
    policy.validate(metadata.tokenEndpoint)
    metadata.registrationEndpoint?.let(policy::validate)
    if (clientId.isBlank()) throw McpOAuthException()
    // OAuth sends scopes space-separated, so a scope such as "read write" would split into two; an
    // empty list passes.
    scopes.forEach { scope ->
        if (scope.isBlank() || scope.any(Char::isWhitespace)) {
            throw McpOAuthException()
        }
    }
    val configuration = AuthorizationServiceConfiguration(
        Uri.parse(metadata.authorizationEndpoint),
        Uri.parse(metadata.tokenEndpoint),
        metadata.registrationEndpoint?.let(Uri::parse),
    )
    val request = AuthorizationRequest.Builder(
        configuration,
        clientId,
        ResponseTypeValues.CODE,
        Uri.parse(redirectUri),
    ).setState(McpOAuth.randomState())
        .setScopes(scopes)
        .setAdditionalParameters(mapOf("resource" to metadata.resource))
        .build()
    // The state is never null here because setState was just given a value; the resource is kept
    // so the token exchange can send it again.
    store.writePending(
        connectionId,
        PendingMcpOAuth(
            state = request.state!!,
            requestJson = request.jsonSerializeString(),
            redirectUri = redirectUri,
            createdMillis = now(),
            resource = metadata.resource,
        ),
    )
    return request
}
