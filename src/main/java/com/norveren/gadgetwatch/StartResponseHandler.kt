package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import java.net.URI

// Reads the event stream of a started transport: validates the advertised
// `endpoint` against policy and same-origin, completes the transport's endpoint,
// and forwards `message` events to the transport.
internal fun startResponseHandler(
    gateway: McpGateway,
    transport: McpGateway.BoundedTransport,
): suspend (HttpResponse) -> Unit = { response ->
    gateway.checkStatus(response)
    gateway.events(response.bodyAsChannel()) { event, data ->
        if (event == "endpoint") {
            val base: URI = gateway.policy.validate(transport.c.url)
            // A relative endpoint resolves against the validated configured URL, and the result
            // must itself pass policy.
            val next = base.resolve(data)
            gateway.policy.validate(next.toString())
            // The endpoint must keep the configured URL's scheme, host and port.
            if (next.scheme != base.scheme || next.host != base.host || next.port != base.port) {
                throw McpException("policy")
            }
            // A second endpoint event fails, since the endpoint can be completed only once.
            if (!transport.endpoint.complete(next.toString())) throw McpException("protocol")
            false
        } else {
            if (event == "message" || event.isEmpty()) transport.receive(data)
            false
        }
    }
}
