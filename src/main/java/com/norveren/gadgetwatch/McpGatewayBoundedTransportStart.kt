package com.norveren.gadgetwatch

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException

suspend fun McpGateway.start(transport: McpGateway.BoundedTransport) {
    try {
        val request = HttpRequestBuilder()
        request.url(transport.c.url)
        transport.auth.forEach { (key, value) -> request.header(key, value) }
        request.header("Accept", "text/event-stream")
        request.method = HttpMethod.Get
        // listen runs inside execute, so the response stays open only while it reads the stream.
        HttpStatement(request, http).execute { response -> listen(transport, response) }
        // A closed event stream counts as a lost connection.
        throw McpException("connection")
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not recorded as a connection failure.
        throw error
    } catch (error: Exception) {
        // Any other error is reported as a "connection" failure.
        transport.failure = error as? McpException ?: McpException("connection")
        // Fails whoever is awaiting the endpoint before the error callback runs.
        transport.endpoint.completeExceptionally(transport.failure!!)
        transport._onError(transport.failure!!)
    }
}
