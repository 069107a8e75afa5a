package com.norveren.gadgetwatch

import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.Parameters
import net.openid.appauth.AuthState

internal suspend fun McpOAuth.sendRevocationRequest(
    endpoint: String,
    token: String,
    clientId: String,
    state: AuthState
) {
    // Only HTTP 200 counts as a successful revocation; the response body is left unread.
    http.preparePost {
        url(endpoint)
        setBody(
            FormDataContent(
                Parameters.build {
                    // The hint below repeats revokeToken's choice, refresh token first, and must
                    // stay in step with it.
                    append("token", token)
                    append("client_id", clientId)
                    // Hint tells the server which kind of token is being revoked
                    append(
                        "token_type_hint",
                        if (state.refreshToken != null) "refresh_token" else "access_token"
                    )
                }
            )
        )
    }.execute(::checkRevokeResponse)
}
