/*
 * Serializable holder pairing a state string with request JSON, redirect URI, creation millis and
 * resource.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class PendingMcpOAuth(
    val state: String,
    val requestJson: String,
    val redirectUri: String,
    val createdMillis: Long,
    val resource: String,
)
