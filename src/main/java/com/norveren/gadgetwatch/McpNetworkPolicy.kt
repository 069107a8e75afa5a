/*
 * Checks a URL before use, returning the parsed URI only for https, or for loopback http when
 * enabled; anything else throws McpException("policy").
 */
package com.norveren.gadgetwatch

import java.net.URI

data class McpNetworkPolicy(val allowLocalhostHttp: Boolean = false, val timeoutMillis: Long = 30_000L, val maxResponseBytes: Int = 1_048_576) {
    /**
     * Out-of-range limits throw IllegalArgumentException at construction.
     */
    init { require(timeoutMillis in 1..90_000 && maxResponseBytes in 1..5_242_880) }
    fun validate(url: String): URI {
        val uri = try { URI(url) } catch (e: Exception) { throw McpException("policy") }
        val host = uri.host
        if (host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawFragment != null) throw McpException("policy")
        // URI.host keeps IPv6 brackets, hence "[::1]".
        val local = uri.scheme == "http" && allowLocalhostHttp && host in setOf("localhost", "127.0.0.1", "[::1]", "::1")
        return if (uri.scheme == "https" || local) uri else throw McpException("policy")
    }
}
