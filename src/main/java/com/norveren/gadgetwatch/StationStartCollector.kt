/*
 * Each emitted set, whatever it holds, triggers a station refresh and then a handshake with the
 * saved watchId.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.flow.FlowCollector

internal class StationStartCollector(
    private val station: Station
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        station.refresh()
        station.handshake(station.saved.config.watchId)
    }
}
