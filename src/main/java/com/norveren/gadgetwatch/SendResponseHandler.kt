package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.jsonObject

internal fun sendResponseHandler(
    gateway: McpGateway,
    transport: McpGateway.BoundedTransport,
    serialized: String,
): suspend (HttpResponse) -> Unit = { response ->
    gateway.checkStatus(response)
    val session = response.headers["Mcp-Session-Id"]
    if (session != null) {
        // Session ids longer than 256 characters, or holding any character outside visible ASCII
        // 33..126, are rejected.
        if (session.length > 256 || !session.all { it.code in 33..126 }) {
            throw McpException("protocol")
        }
        transport.sessionId = session
    }
    if (response.status.value != 202 && response.status.value != 204) {
        // For an sse transport, this body is only read within the bound and its content is
        // dropped.
        if (transport.c.transport == "sse") {
            gateway.bounded(response.bodyAsChannel())
        } else if (response.contentType()?.match(ContentType.Text.EventStream) == true) {
            gateway.events(response.bodyAsChannel()) { event, data ->
                if (event == "message" || event.isEmpty()) {
                    transport.receive(data)
                    val e = gateway.json.parseToJsonElement(data).jsonObject
                    val req = gateway.json.parseToJsonElement(serialized).jsonObject
                    // True only for an event whose non-null id equals the id of the sent request.
                    e["id"] != null && e["id"] == req["id"]
                } else false
            }
        } else if (response.contentType()?.match(ContentType.Application.Json) == true) {
            transport.receive(gateway.bounded(response.bodyAsChannel()))
        } else throw McpException("protocol")
    }
}
