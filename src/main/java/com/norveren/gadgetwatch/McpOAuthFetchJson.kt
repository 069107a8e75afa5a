/*
 * Reads an HTTP response as a JSON object only when it has a 2xx status, a JSON content type and a
 * body of at most 64 KiB. The body is streamed in 4 KiB chunks.
 */
package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.ByteArrayOutputStream

private const val maxJsonBytes = 64 * 1024

internal suspend fun fetchJsonObject(response: HttpResponse): JsonObject {
    if (response.status.value !in 200..299) throw McpOAuthException()

    val contentType = response.contentType() ?: throw McpOAuthException()
    if (!contentType.match(ContentType.Application.Json)) {
        throw McpOAuthException()
    }

    val channel = response.bodyAsChannel()
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    while (true) {
        val read = channel.readAvailable(chunk, 0, chunk.size)
        if (read == -1) break
        // The size check runs before each write, so a body of exactly 65536 bytes passes, while
        // one more byte fails without being buffered.
        if (buffer.size() + read > maxJsonBytes) {
            throw McpOAuthException()
        }
        buffer.write(chunk, 0, read)
    }

    return boundedMcpJson(buffer.toByteArray().toString(Charsets.UTF_8)).jsonObject
}
