/*
 * Performs dynamic client registration of a public client: it checks the redirect URI and posts a
 * fixed metadata body to the server's registration endpoint. The reply is accepted only if it
 * describes a client without a secret and carries a usable client_id.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Register a public (token_endpoint_auth_method "none") OAuth client. */
internal suspend fun McpOAuth.registerClient(redirectUri: String, metadata: McpOAuthMetadata): String {
    McpOAuth.validateRedirect(redirectUri)
    val registrationEndpoint = metadata.registrationEndpoint ?: throw McpOAuthException()

    val requestBody = buildJsonObject {
        put("client_name", "Agent Command")
        put("redirect_uris", JsonArray(listOf(JsonPrimitive(redirectUri))))
        put("grant_types", JsonArray(listOf(JsonPrimitive("authorization_code"), JsonPrimitive("refresh_token"))))
        put("response_types", JsonArray(listOf(JsonPrimitive("code"))))
        put("token_endpoint_auth_method", "none")
    }

    val responseJson = fetch(registrationEndpoint, requestBody)

    // Only a public client without a client secret is accepted.
    val authMethod = responseJson["token_endpoint_auth_method"]?.jsonPrimitive?.content
    // A missing method is tolerated, but any value other than none, such as client_secret_basic,
    // is rejected.
    if (authMethod != null && authMethod != "none") throw McpOAuthException()
    if (responseJson["client_secret"] != null) throw McpOAuthException()

    val clientId = responseJson["client_id"]?.jsonPrimitive?.content
    // Ids that are blank or longer than 1024 characters are refused.
    if (clientId.isNullOrBlank() || clientId.length > 1024) throw McpOAuthException()
    return clientId
}
