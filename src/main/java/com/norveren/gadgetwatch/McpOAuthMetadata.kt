/*
 * Holds an authorization server's endpoints and scopes; the registration and revocation endpoints
 * are optional and default to null.
 */
package com.norveren.gadgetwatch

data class McpOAuthMetadata(
    val resource: String, val issuer: String, val authorizationEndpoint: String,
    val tokenEndpoint: String, val registrationEndpoint: String? = null,
    val revocationEndpoint: String? = null, val scopes: List<String> = emptyList()
)
