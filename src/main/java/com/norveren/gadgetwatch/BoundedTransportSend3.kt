/*
 * Handles the HTTP response to one posted JSON-RPC message. It checks the status, records any
 * session id, and then routes the body to the transport. A 202 or 204 reply carries no body, and
 * the SSE transport only drains it. An event-stream body is fed to the transport one event at a
 * time, while a JSON body is passed on whole. Any other content type raises a protocol error.
 */
package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.jsonObject

internal class BoundedTransportSend3(
  private val gateway: McpGateway,
  private val transport: McpGateway.BoundedTransport,
  private val serialized: String
) : suspend (HttpResponse) -> Unit {
  override suspend fun invoke(response: HttpResponse) {
              gateway.checkStatus(response)
              // The session id is accepted only if it has at most 256 visible ASCII characters,
              // and it replaces any earlier id.
              response.headers["Mcp-Session-Id"]?.let { value -> if (value.length > 256 || value.any { it !in '!'..'~' }) throw McpException("protocol")
                transport.sessionId = value }
              if (response.status.value == 202 || response.status.value == 204) return
              // Legacy SSE transport: replies arrive on the event stream, so the POST body is only drained.
              if (transport.c.transport == "sse") { gateway.bounded(response.bodyAsChannel()); return }
              when {
                response.contentType()?.match(ContentType.Text.EventStream) == true -> gateway.events(response.bodyAsChannel()) { event, data ->
                  if (event != "message" && event.isNotEmpty()) return@events false
                  transport.receive(data)
                  val id = gateway.json.parseToJsonElement(data).jsonObject["id"]
                  // The handler yields true only for a message whose id equals the sent request's
                  // id, so notifications keep the stream going.
                  id != null && id == gateway.json.parseToJsonElement(serialized).jsonObject["id"]
                }
                response.contentType()?.match(ContentType.Application.Json) == true -> transport.receive(gateway.bounded(response.bodyAsChannel()))
                else -> throw McpException("protocol")
              }
            }
}
