/*
 * Acts as the PebbleKit listener service and hands watch events to the Station owned by
 * GadgetApplication, looking it up on every access rather than caching it.
 */
package com.norveren.gadgetwatch

import io.beldavex.pebblekit2.client.BasePebbleListenerService
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.ReceiveResult
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

// Forwards app open/close events and messages for this watchapp's UUID to
// Station; messages for other watchapps are refused.
class GadgetListener : BasePebbleListenerService() {
    /**
     * Main-thread scope provided to the base service; it is cancelled in onDestroy before the
     * superclass tears down.
     */
    override val coroutineScope: CoroutineScope = MainScope()

    private val station: Station
        get() = (application as GadgetApplication).station

    companion object { private const val APP_UUID = "76eec33b-318b-4ca9-bc89-ef8cfa52cda2" }

    override fun onAppOpened(watchappUUID: UUID, watch: String) {
        // UUIDs are compared as strings; java.util.UUID.toString yields lowercase hex, so the
        // constant must stay lowercase to match.
        if (watchappUUID.toString() == APP_UUID) station.opened(watch)
    }

    override fun onAppClosed(watchappUUID: UUID, watch: String) {
        if (watchappUUID.toString() == APP_UUID) station.closed(watch)
    }

    override suspend fun onMessageReceived(
        watchappUUID: UUID,
        data: Map<UInt, PebbleDictionaryItem>,
        watch: String
    ): ReceiveResult = if (watchappUUID.toString() == APP_UUID) {
        station.receive(watch, data)
    } else {
        // Any other watchapp's message is refused with Nack rather than passed to Station.
        ReceiveResult.Nack
    }

    override fun onDestroy() {
        coroutineScope.cancel()
        super.onDestroy()
    }
}
