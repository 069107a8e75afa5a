/*
 * Turns an HTTP response into an OutdoorResponse: an allowed 404 yields an empty payload;
 * otherwise the body is read up to a size limit, depth-checked, parsed as a JSON object and
 * rejected if it reports an error.
 */
package com.norveren.publicdata

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal suspend fun HttpResponse.outdoorResponse(allowNotFound: Boolean): OutdoorResponse {
    if (allowNotFound && status.value == 404) return OutdoorResponse(null)
    check(status.value in 200..299)
    // One byte over the limit so that oversized bodies are detected.
    val bytes = ByteArray(524288 + 1)
    var read = 0
    val channel = bodyAsChannel()
    while (read < bytes.size) {
        val count = channel.readAvailable(bytes, read, bytes.size - read)
        // A negative count means the channel is closed, which ends the read before the buffer
        // fills.
        if (count < 0) break
        read += count
    }
    check(read <= 524288)
    val body = bytes.decodeToString(0, read)
    check(outdoorJsonDepth(body) <= 32)
    val payload = Json.parseToJsonElement(body) as? JsonObject
        ?: error("Invalid public response")
    check(!payload.containsKey("error"))
    check(SignalOutdoorClient.number(payload, "status")?.let { it >= 400.0 } != true)
    return OutdoorResponse(payload)
}
