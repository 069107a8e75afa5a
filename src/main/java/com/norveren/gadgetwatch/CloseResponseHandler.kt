package com.norveren.gadgetwatch

import io.ktor.client.statement.HttpResponse

// Ignores the response received while closing the transport.
internal val closeResponseHandler: suspend (HttpResponse) -> Unit = {}
