/*
 * Wraps a downstream collector and forwards only values that are
 * SuspendingBindingConnection.Status.Connected, silently dropping every other emitted value.
 */
package io.beldavex.pebblekit2.common.util

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStatusCollector<T>(
    private val downstream: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is SuspendingBindingConnection.Status.Connected) {
            downstream.emit(value)
        }
    }
}
