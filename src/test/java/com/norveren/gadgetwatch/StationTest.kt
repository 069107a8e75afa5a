/*
 * Checks Station, which ties a watch transport, a saved-state store and an HTTP client together,
 * on Robolectric's main looper with StandIn serving the answers. Each test builds a Station over
 * an in-memory Store and a fake transport that records every outgoing packet in `sent`. It then
 * drives the station through watch messages, phone questions, cancelling, saving setup and the
 * conversation actions. Assertions read what the station saved and which packets it sent, in what
 * order. StandIn.start runs before every test so the station's requests have a server, and settle
 * idles the looper until background work has finished.
 */
package com.norveren.gadgetwatch

import android.os.Looper
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem.Int32
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem.Text
import io.beldavex.pebblekit2.common.model.ReceiveResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class StationTest {
    /**
     * In-memory SavedStore. With broken set, load throws, which exercises the station's
     * unreadable-storage path. Save overwrites value, so tests read the station's latest save
     * through store.value.
     */
    private class Store(var value: Saved?, val broken: Boolean = false) : SavedStore {
        override suspend fun load(): Saved? = if (broken) error("unreadable") else value
        override suspend fun save(saved: Saved) { value = saved }
    }

    /**
     * Every packet the station sends, in send order, paired with its target watch id; tests locate
     * packets by key and compare their indices to check ordering.
     */
    private val sent = mutableListOf<Pair<String, Map<UInt, PebbleDictionaryItem>>>()
    private val link = object : WatchTransport {
        override fun start() = Unit
        override fun apps() = listOf("host.app")
        override suspend fun select(host: String?) = Unit
        override suspend fun open(watch: String) = Unit
        // MutableList.add always returns true here, so every send reports success.
        override suspend fun send(watch: String, data: Map<UInt, PebbleDictionaryItem>): Boolean = sent.add(watch to data)
        override fun close() = Unit
    }
    private val watch = "w1"
    private lateinit var store: Store

    @Before fun up() { StandIn.start() }

    /**
     * Up to 500 rounds of idle-then-sleep, about 5 s in all. The sleeps let background coroutines
     * progress, and the idling runs what they post back. It returns as soon as done holds,
     * otherwise fails with "timed out".
     */
    private fun settle(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }

    private fun station(saved: Saved?, broken: Boolean = false): Station {
        // Replaced per station so later assertions read this station's store.
        store = Store(saved, broken)
        // The transport factory ignores both arguments and always hands back the shared link. One
        // idle after start lets the initial load run.
        return Station(store, { _, _ -> link }, HttpClient(OkHttp)).also { it.start(); shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * A station whose saved config names the test watch and, unless keyed is false, holds the
     * StandIn's openai key; updateConnection then reports that watch connected under "host.app",
     * the app the link lists.
     */
    private fun connected(keyed: Boolean = true) = station(
        Saved(config = Config(watchId = watch), keys = if (keyed) mapOf("openai" to StandIn.keys.getValue("openai")) else emptyMap()),
    ).also { it.updateConnection(listOf(Watch(watch, "Watch")), "host.app") }

    private fun Station.message(from: String, vararg items: Pair<UInt, PebbleDictionaryItem>): ReceiveResult {
        var result: ReceiveResult? = null
        // Main.immediate starts receive at once on the looper thread; settle only returns once
        // result has been set, or throws.
        CoroutineScope(Dispatchers.Main.immediate).launch { result = receive(from, mapOf(*items)) }
        settle { result != null }
        return result!!
    }

    @Test fun applicationStartReportsReadyOrUnreadableStore() {
        val app = RuntimeEnvironment.getApplication() as GadgetApplication
        // The application's own station starts with the app, so this waits for its ready status
        // before building a second station whose store fails to load.
        settle { app.station.state.value.status == "Ready when you are." }
        assertTrue(station(null, broken = true).state.value.status.startsWith("Protected storage could not open."))
    }

    @Test fun watchAskGetsWorkingThenReplyAndStrangersAreRefused() {
        val station = connected()
        val question = "What is the tide today?"
        assertEquals(ReceiveResult.Ack, station.message(watch, 10000u to Text("ask"), 10001u to Int32(7), 10002u to Text(question)))
        settle { sent.any { it.second.containsKey(10003u) } }
        val working = sent.indexOfFirst { it.second[10009u] == Text("working") }
        val reply = sent.indexOfFirst { it.second[10003u] != null }
        // Demands a working packet before the reply; a missing one gives index -1, which also
        // falls outside 0 until reply.
        assertTrue(working in 0 until reply)
        assertTrue((sent[reply].second[10003u] as Text).value.contains(question))
        // The same question from watch "w2", which is not the connected watch, is refused.
        assertEquals(ReceiveResult.Nack, station.message("w2", 10000u to Text("ask"), 10001u to Int32(8), 10002u to Text(question)))
        // Nine Int32 items under keys 20000u to 20008u; the station must refuse this message.
        val oversized = (0u until 9u).map { 20000u + it to Int32(1) }.toTypedArray()
        assertEquals(ReceiveResult.Nack, station.message(watch, *oversized))
    }

    @Test fun watchClearStartsOneNewThreadAndARetransmissionIsStillCleared() {
        val station = connected()
        val thread = store.value!!.thread
        // Sent twice with the same sequence 3, as a watch retransmission would be.
        val clear = arrayOf(10000u to Text("clear"), 10001u to Int32(3))
        assertEquals(ReceiveResult.Ack, station.message(watch, *clear))
        val next = store.value!!.thread
        assertNotEquals(thread, next)
        assertEquals(ReceiveResult.Ack, station.message(watch, *clear))
        // Both deliveries are answered with "cleared", yet the thread saved after the first stays
        // in place.
        settle { sent.count { it.second[10009u] == Text("cleared") } == 2 }
        assertEquals(next, store.value!!.thread)
    }

    @Test fun phoneQuestionIsSavedAndCancelLeavesItCancelled() {
        val station = connected()
        station.ask("Is it windy in Oslo?")
        settle { store.value!!.turns.firstOrNull()?.state == "ready" }
        assertTrue(store.value!!.turns.first().answer.contains("Is it windy in Oslo?"))
        // Turns are newest first: after this second question, the first turn is "And tomorrow?".
        station.ask("And tomorrow?")
        assertTrue(station.state.value.busy)
        station.cancel()
        settle { !station.state.value.busy }
        // The cancelled turn is kept with state "cancelled" rather than removed.
        assertEquals("cancelled", store.value!!.turns.first().state)
        assertEquals("And tomorrow?", store.value!!.turns.first().question)
    }

    @Test fun savingAProviderKeyMarksTheSetupConfigured() {
        val station = connected(keyed = false)
        station.opened(watch)
        settle { sent.any { it.second.containsKey(10005u) } }
        // With no key saved, the packet the station sends on opened carries 0 under 10005u; after
        // a key is saved it carries 1.
        assertEquals(Int32(0), sent.last { it.second.containsKey(10005u) }.second[10005u])
        station.saveConfig(Config(watchId = watch), StandIn.keys.getValue("openai"))
        settle { sent.last { it.second.containsKey(10005u) }.second[10005u] == Int32(1) }
        assertEquals(StandIn.keys.getValue("openai"), store.value!!.keys["openai"])
    }

    @Test fun newConversationAndDeleteHistory() {
        val station = connected()
        station.ask("Hello there")
        settle { store.value!!.turns.firstOrNull()?.state == "ready" }
        val thread = store.value!!.thread
        station.newConversation()
        settle { store.value!!.thread != thread }
        // newConversation changes the thread both in the store and in the published state;
        // deleteHistory empties the turns in both.
        assertNotEquals(thread, station.state.value.thread)
        station.deleteHistory()
        settle { store.value!!.turns.isEmpty() }
        assertTrue(station.state.value.turns.isEmpty())
    }
}
