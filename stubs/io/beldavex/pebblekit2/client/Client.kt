/*
 * Stand-in for the watch SDK's client side (io.beldavex.pebblekit2 is in no registry): choosing the
 * phone app, the connected-watch stream, sending to the watch and the listener service base. They
 * work on the one watch PebbleStandIn holds.
 */
package io.beldavex.pebblekit2.client

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.beldavex.pebblekit2.common.model.ConnectedWatch
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.ReceiveResult
import io.beldavex.pebblekit2.common.model.TransmissionResult
import io.beldavex.pebblekit2.common.model.WatchIdentifier
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface PebbleAndroidAppPicker {
    fun getAllEligibleApps(): List<String>
    fun getCurrentlySelectedApp(): String?
    fun selectApp(packageName: String?)
}

/** Keeps the choice in the app's preferences; with auto-select on, an unset choice takes the first present app. */
class DefaultPebbleAndroidAppPicker private constructor(context: Context) : PebbleAndroidAppPicker {
    private val prefs = context.getSharedPreferences("pebblekit2", Context.MODE_PRIVATE)

    fun setEnableAutoSelect(enabled: Boolean) = prefs.edit().putBoolean("auto", enabled).apply()

    override fun getAllEligibleApps(): List<String> = PebbleStandIn.apps.toList()

    override fun getCurrentlySelectedApp(): String? =
        prefs.getString("app", null)?.takeIf { it in PebbleStandIn.apps }
            ?: PebbleStandIn.apps.firstOrNull()?.takeIf { prefs.getBoolean("auto", true) }

    override fun selectApp(packageName: String?) {
        require(packageName == null || packageName in PebbleStandIn.apps) { "Not an eligible app: $packageName" }
        prefs.edit().putString("app", packageName).apply()
    }

    companion object {
        fun getInstance(context: Context) = DefaultPebbleAndroidAppPicker(context.applicationContext)
    }
}

interface PebbleInfoRetriever {
    fun getConnectedWatches(): Flow<List<ConnectedWatch>>
}

class DefaultPebbleInfoRetriever(context: Context) : PebbleInfoRetriever {
    override fun getConnectedWatches(): Flow<List<ConnectedWatch>> = PebbleStandIn.connected
}

interface PebbleSender {
    suspend fun sendDataToPebble(
        uuid: UUID,
        data: Map<UInt, PebbleDictionaryItem>,
        watches: List<WatchIdentifier>,
    ): Map<WatchIdentifier, TransmissionResult>?
    suspend fun startAppOnTheWatch(uuid: UUID, watches: List<WatchIdentifier>)
    fun close()
}

class DefaultPebbleSender(context: Context) : PebbleSender {
    private var closed = false

    override suspend fun sendDataToPebble(
        uuid: UUID,
        data: Map<UInt, PebbleDictionaryItem>,
        watches: List<WatchIdentifier>,
    ): Map<WatchIdentifier, TransmissionResult> = watches.associateWith { watch ->
        if (closed || !PebbleStandIn.isConnected(watch)) return@associateWith TransmissionResult.FailedNotConnected
        val packet = PebbleStandIn.Packet(uuid, watch.asString, data)
        PebbleStandIn.sent += packet
        PebbleStandIn.watchapp(packet)
        TransmissionResult.Success
    }

    override suspend fun startAppOnTheWatch(uuid: UUID, watches: List<WatchIdentifier>) {
        watches.filter(PebbleStandIn::isConnected).forEach { PebbleStandIn.open(uuid, it) }
    }

    override fun close() {
        require(!closed) { "Sender already closed" }
        closed = true
    }
}

/** The app's side of the phone app: registered while running, reached through the manifest declaration. */
abstract class BasePebbleListenerService : Service() {
    abstract val coroutineScope: CoroutineScope

    open fun onAppOpened(watchappUUID: UUID, watch: String) {}

    open fun onAppClosed(watchappUUID: UUID, watch: String) {}

    open suspend fun onMessageReceived(
        watchappUUID: UUID,
        data: Map<UInt, PebbleDictionaryItem>,
        watch: String,
    ): ReceiveResult = ReceiveResult.Nack

    override fun onCreate() {
        super.onCreate()
        PebbleStandIn.listeners += this
    }

    override fun onDestroy() {
        PebbleStandIn.listeners -= this
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = Binder()
}
