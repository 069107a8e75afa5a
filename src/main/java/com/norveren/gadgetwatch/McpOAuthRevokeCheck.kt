/*
 * Checks a token revocation reply; any other status, including 204, throws McpOAuthException.
 */
package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse

/** Only HTTP 200 counts as a successful revocation. */
internal suspend fun checkRevokeResponse(response: HttpResponse) {
    if (response.status.value != 200) throw McpOAuthException()
}
