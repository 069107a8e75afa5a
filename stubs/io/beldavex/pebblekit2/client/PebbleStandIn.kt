/*
 * Stand-in for the watch and its phone app (io.beldavex.pebblekit2 is in no registry). The process
 * holds one watch: which phone apps are present, whether the watch is connected, which watchapp runs
 * on it and every packet sent to it. A run plays the watch with connect/disconnect, deliver (a
 * message from the watch, handed to the app's listener service the way the phone app would) and
 * watchapp (the watch's side of each packet it receives).
 */
package io.beldavex.pebblekit2.client

import android.content.Intent
import io.beldavex.pebblekit2.common.model.ConnectedWatch
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.ReceiveResult
import io.beldavex.pebblekit2.common.model.WatchIdentifier
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow

object PebbleStandIn {
    /** The listener service is found by this action and must be guarded by this permission. */
    const val ACTION = "io.beldavex.pebblekit2.action.LISTENER"
    const val PERMISSION = "io.beldavex.pebblekit2.permission.LISTENER"

    class Packet(val uuid: UUID, val watch: String, val data: Map<UInt, PebbleDictionaryItem>)

    val apps = CopyOnWriteArrayList<String>()
    val connected = MutableStateFlow<List<ConnectedWatch>>(emptyList())
    val sent = CopyOnWriteArrayList<Packet>()
    var running: UUID? = null
        internal set
    /** The watch's answer to each packet it receives (a run sets it to play the watchapp). */
    @Volatile var watchapp: suspend (Packet) -> Unit = {}
    internal val listeners = CopyOnWriteArrayList<BasePebbleListenerService>()

    fun connect(id: String, name: String) {
        connected.value = listOf(ConnectedWatch(WatchIdentifier(id), name))
    }

    fun disconnect() {
        val watch = connected.value.firstOrNull() ?: return
        connected.value = emptyList()
        running?.let { app -> running = null; declared().forEach { it.onAppClosed(app, watch.id.asString) } }
    }

    fun isConnected(watch: WatchIdentifier) = connected.value.any { it.id == watch }

    /** A message from the watch, answered by the app's listener service. */
    suspend fun deliver(uuid: UUID, data: Map<UInt, PebbleDictionaryItem>): ReceiveResult {
        val watch = checkNotNull(connected.value.firstOrNull()) { "No watch is connected" }
        val service = checkNotNull(declared().firstOrNull()) { "No listener service is running" }
        return service.coroutineScope.async { service.onMessageReceived(uuid, data, watch.id.asString) }.await()
    }

    internal fun open(uuid: UUID, watch: WatchIdentifier) {
        running = uuid
        declared().forEach { it.onAppOpened(uuid, watch.asString) }
    }

    /** Running listeners that the app's manifest declares with the action and permission. */
    private fun declared() = listeners.filter { service ->
        service.packageManager.queryIntentServices(Intent(ACTION).setPackage(service.packageName), 0)
            .any { it.serviceInfo.name == service.javaClass.name && it.serviceInfo.permission == PERMISSION }
    }

    fun reset() {
        apps.clear(); connected.value = emptyList(); sent.clear(); running = null; watchapp = {}; listeners.clear()
    }
}
