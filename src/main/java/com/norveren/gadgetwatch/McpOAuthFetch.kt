/*
 * Turns an HTTP response into a JSON object, failing with McpOAuthException on a non-2xx status, a
 * non-JSON content type, or an oversized body.
 */
package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private suspend fun fetchJsonBody(response: HttpResponse): JsonObject {
    if (response.status.value !in 200..299) throw McpOAuthException()
    val type = response.contentType()
    if (type == null || !type.match(ContentType.Application.Json)) throw McpOAuthException()
    val channel = response.bodyAsChannel()
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val n = channel.readAvailable(buffer)
        if (n == -1) break
        // The size is checked before writing, so a body of exactly 65536 bytes passes but one more
        // byte fails.
        if (out.size() + n > 64 * 1024) throw McpOAuthException()
        out.write(buffer, 0, n)
    }
    // The bytes are decoded as UTF-8 before parsing.
    return boundedMcpJson(String(out.toByteArray())).jsonObject
}
