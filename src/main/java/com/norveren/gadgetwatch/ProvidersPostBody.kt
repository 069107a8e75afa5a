/*
 * Turns an HTTP response into a JSON object, reading the body before the status check so error
 * bodies are read with the same bound.
 */
package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import kotlinx.serialization.json.JsonObject

/**
 * Reads a bounded body, then checks the status and parses the JSON.
 */
internal suspend fun Providers.parseResponse(
    resp: HttpResponse,
    provider: String,
): JsonObject {
    val raw = Providers.readBounded(resp.bodyAsChannel())
    // The status check runs before parsing and gets the raw text, so an error reply need not be
    // valid JSON.
    Providers.checkStatus(resp.status.value, raw, provider)
    return Providers.parseJson(raw)
}
