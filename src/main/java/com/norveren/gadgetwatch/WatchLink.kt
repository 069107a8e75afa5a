/*
 * Connects the app to a Pebble watch through the SDK picker, info retriever and sender. It mirrors
 * the selected companion app and its connected watches into Station, and sends data to one watch.
 * An epoch counter ties each monitor run and each in-flight send to the selection that started it.
 * start, select and close all advance the epoch, so results from an older generation are dropped.
 * select holds a Mutex so that only one reselection runs at a time.
 */
package com.norveren.gadgetwatch

import android.content.Context
import io.beldavex.pebblekit2.client.DefaultPebbleAndroidAppPicker
import io.beldavex.pebblekit2.client.DefaultPebbleInfoRetriever
import io.beldavex.pebblekit2.client.DefaultPebbleSender
import io.beldavex.pebblekit2.client.PebbleAndroidAppPicker
import io.beldavex.pebblekit2.client.PebbleInfoRetriever
import io.beldavex.pebblekit2.client.PebbleSender
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.TransmissionResult
import io.beldavex.pebblekit2.common.model.WatchIdentifier
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.UInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Pebble link: the provider's connected-watch stream, eligible apps, selection and delivery.
 * The selection Mutex serialises selection changes so two concurrent callers that pass
 * validation can't interleave. */
class WatchLink(
    context: Context,
    private val scope: CoroutineScope,
    private val station: Station,
    private val picker: PebbleAndroidAppPicker = DefaultPebbleAndroidAppPicker.getInstance(context),
    private val info: PebbleInfoRetriever = DefaultPebbleInfoRetriever(context),
    private val senderFactory: () -> PebbleSender = { DefaultPebbleSender(context) },
) : WatchTransport {
    // Current watch-list collector; start cancels the previous one before replacing it.
    private var monitor: Job? = null
    // Replaced on every select and closed on select and close; send captures it so a concurrent
    // swap can't redirect a call in flight.
    private var sender: PebbleSender = senderFactory()
    private val selection = Mutex()
    // Generation number: if start sets it to 1, then select bumps it to 2 and start to 3, so a
    // monitor holding 1 ignores its own updates.
    private var epoch = 0L

    // Drops one package name from the picker's eligible list; select validates against the same
    // filtered list.
    override fun apps(): List<String> =
        picker.getAllEligibleApps().filterNot { it == "coredevices.coreapp.inspectorlab" }

    override fun start() {
        monitor?.cancel()
        // Claimed before launching so a later start or select can invalidate this run.
        val myEpoch = ++epoch
        monitor = scope.launch {
            val app = picker.getCurrentlySelectedApp()
            // Guards against a reselection that happened while the selected app was being read.
            if (myEpoch != epoch) return@launch
            station.updateConnection(emptyList(), app)
            // With no app selected, Station keeps the empty list and nothing is monitored.
            if (app == null) return@launch
            // On a failed read, clear the stale watches, wait 1.5s and subscribe again.
            info.getConnectedWatches().flowOn(Dispatchers.IO).retryWhen { _, _ ->
                emit(emptyList())
                delay(1500)
                // Returning true always retries, so the subscription runs until cancelled.
                true
            }.collect { watches ->
                if (myEpoch == epoch) station.updateConnection(watches.map { Watch(it.id.asString, it.name) }, app)
            }
        }
    }

    override suspend fun select(host: String?) = selection.withLock {
        // Throws IllegalArgumentException for unknown hosts before any state changes.
        require(host == null || host in apps())
        // Invalidates the running monitor and any in-flight send before teardown.
        epoch++
        station.updateConnection(emptyList(), null)
        // Waits for the old monitor to finish so it can't write to Station after the reset.
        monitor?.cancelAndJoin()
        closeSender()
        sender = senderFactory()
        picker.selectApp(host)
        start()
    }

    override suspend fun open(watch: String) {
        require(watch.isNotEmpty())
        // A TimeoutCancellationException escapes to the caller after ten seconds.
        withTimeout(10_000) {
            sender.startAppOnTheWatch(UUID.fromString(APP), listOf(WatchIdentifier(watch)))
        }
    }

    override suspend fun send(watch: String, data: Map<UInt, PebbleDictionaryItem>): Boolean {
        // Only the currently configured watch is addressed; a delivery counts only if no
        // reselection happened while it was in flight.
        if (watch.isEmpty() || watch != station.state.value.config.watchId) return false
        // If a select runs mid-flight, epoch moves past this value and a Success still returns
        // false.
        val startEpoch = epoch
        val used = sender
        return try {
            // On timeout this yields null, which becomes false.
            withTimeoutOrNull(6000) {
                used.sendDataToPebble(UUID.fromString(APP), data, listOf(WatchIdentifier(watch)))
                    ?.get(WatchIdentifier(watch)) == TransmissionResult.Success && startEpoch == epoch
            } ?: false
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine still propagates.
            throw e
        } catch (_: Exception) {
            false
        }
    }

    // IllegalArgumentException from close is ignored so that teardown continues.
    private fun closeSender() = try { sender.close() } catch (_: IllegalArgumentException) {}

    /** Detach the monitor and close the SDK session. */
    override fun close() {
        // Makes any live monitor and pending send stale.
        epoch++
        monitor?.cancel()
        monitor = null
        closeSender()
    }

    private companion object {
        /**
         * Watch app UUID parsed by open and send.
         */
        const val APP = "76eec33b-318b-4ca9-bc89-ef8cfa52cda2"
    }
}
