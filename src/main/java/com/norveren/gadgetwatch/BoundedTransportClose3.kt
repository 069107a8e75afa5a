/*
 * Response handler that does nothing and leaves the HTTP response untouched.
 */
package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse

internal class BoundedTransportClose3 : suspend (HttpResponse) -> Unit {
  override suspend fun invoke(response: HttpResponse) {}
}
