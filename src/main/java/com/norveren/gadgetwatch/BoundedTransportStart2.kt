/*
 * Opens a long-lived GET event stream and passes what it delivers to the transport. An "endpoint"
 * event sets the URL for later posts, and message events or unnamed events go to receive. When the
 * stream ends or any error occurs, the failure is stored and the endpoint deferred is failed so
 * that waiters are released. The transport's error callback is then invoked.
 */
package com.norveren.gadgetwatch

import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class BoundedTransportStart2(
  private val gateway: McpGateway,
  private val transport: McpGateway.BoundedTransport
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      gateway.http.prepareRequest {
        url(transport.c.url); transport.auth.forEach { (k, v) -> header(k, v) }
        header(HttpHeaders.Accept, ContentType.Text.EventStream.toString()); method = HttpMethod.Get
      }.execute { response ->
        gateway.checkStatus(response)
        gateway.events(response.bodyAsChannel()) { event, data ->
          when {
            // The announced endpoint is resolved against the configured URL and must pass policy
            // and keep the same scheme, host and port. A repeated endpoint event fails because
            // complete returns false once the deferred has been set.
            event == "endpoint" -> { val base = gateway.policy.validate(transport.c.url); val origin = base.resolve(data); gateway.policy.validate(origin.toString()); check(origin.scheme == base.scheme && origin.host == base.host && origin.port == base.port) { throw McpException("policy") }; check(transport.endpoint.complete(origin.toString())) { throw McpException("protocol") } }
            event == "message" || event.isEmpty() -> transport.receive(data)
          }
          // False is returned for every event, unlike the handler for POST replies.
          false
        }
      }
      // The event stream ended, so the connection is considered lost.
      throw McpException("connection")
    } catch (e: CancellationException) {
      // Cancellation is rethrown so it is not reported as a lost connection.
      throw e
    } catch (error: Exception) {
      // Errors that are not McpException, such as network failures, are reported as a generic
      // connection error.
      val failure = error as? McpException ?: McpException("connection")
      transport.failure = failure; transport.endpoint.completeExceptionally(failure); transport._onError(failure)
    }
  }
}
