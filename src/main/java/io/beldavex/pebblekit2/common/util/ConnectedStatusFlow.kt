/*
 * Wraps a status flow so that collecting it routes each upstream status through
 * ConnectedStatusCollector, letting only Connected statuses reach the caller's collector.
 */
package io.beldavex.pebblekit2.common.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStatusFlow(
    private val upstream: Flow<SuspendingBindingConnection.Status>,
) : Flow<SuspendingBindingConnection.Status> {
    override suspend fun collect(collector: FlowCollector<SuspendingBindingConnection.Status>) {
        upstream.collect(ConnectedStatusCollector(collector))
    }
}
