/*
 * Tests the watch side of the application's own Station through PebbleStandIn, rather than a
 * station built by hand. Before each test it waits for the station to load, registers and selects
 * a host app, then connects and selects watch W1. It waits until the state lists exactly that
 * watch, and PebbleStandIn is reset after each test. Watch messages are delivered on a separate
 * thread while the test thread keeps idling the main looper, so the station's looper work can run
 * meanwhile. The audio test plays the watch's part by acknowledging each audio packet as it is
 * sent.
 */
package com.norveren.gadgetwatch

import android.os.Looper
import io.beldavex.pebblekit2.client.PebbleStandIn
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem.Bytes
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem.Int32
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem.Text
import io.beldavex.pebblekit2.common.model.ReceiveResult
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class WatchLinkTest {
    /**
     * A getter, so each use reads the application's current station.
     */
    private val station get() = (RuntimeEnvironment.getApplication() as GadgetApplication).station
    /**
     * The watchapp UUID whose messages the listener accepts, as the second delivery in the
     * listener test shows.
     */
    private val app = UUID.fromString("76eec33b-318b-4ca9-bc89-ef8cfa52cda2")

    /** Runs the main looper until [done] holds (background work gets up to 10 s). */
    private fun until(done: () -> Boolean) {
        // Up to 1000 rounds of 10 ms.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("condition not reached")
    }

    /** A message from the watch, delivered from another thread as the phone app would. */
    private fun deliver(uuid: UUID, vararg items: Pair<UInt, PebbleDictionaryItem>): ReceiveResult {
        // A fresh single-thread executor per call. If the delivery waits on work posted to the
        // main looper, running it on the test thread would block, so the test thread polls isDone
        // while idling the looper.
        val result = Executors.newSingleThreadExecutor().submit<ReceiveResult> { runBlocking { PebbleStandIn.deliver(uuid, mapOf(*items)) } }
        until { result.isDone }
        return result.get()
    }

    @Before fun watch() {
        until { station.state.value.loaded }
        PebbleStandIn.apps += "org.example.watchphone"
        station.setHost("org.example.watchphone")
        PebbleStandIn.connect("W1", "Wrist")
        station.setWatch("W1")
        // Waits both for the watch list and for the selection to land in the config.
        until { station.state.value.watches == listOf(Watch("W1", "Wrist")) && station.state.value.config.watchId == "W1" }
    }

    @After fun reset() = PebbleStandIn.reset()

    @Test fun connectedWatchIsListedUntilItDisconnects() {
        assertEquals("org.example.watchphone", station.state.value.host)
        PebbleStandIn.disconnect()
        until { station.state.value.watches.isEmpty() }
    }

    @Test fun watchMessagesReachTheListenerOnlyForThisWatchapp() {
        // Creating the listener service hooks it to incoming messages. The same items under a
        // random UUID are refused and leave watchSpeaker false, and under app they are accepted
        // and set it.
        Robolectric.buildService(GadgetListener::class.java).create()
        assertEquals(ReceiveResult.Nack, deliver(UUID.randomUUID(), 10_000u to Text("ready"), 10_020u to Int32(1)))
        assertFalse(station.state.value.watchSpeaker)
        assertEquals(ReceiveResult.Ack, deliver(app, 10_000u to Text("ready"), 10_020u to Int32(1)))
        assertTrue(station.state.value.watchSpeaker)
    }

    @Test fun sendReportsFailureForADisconnectedWatch() = runBlocking {
        val packet = mapOf(10_008u to Int32(7))
        assertTrue(station.link.send("W1", packet))
        PebbleStandIn.disconnect()
        assertFalse(station.link.send("W1", packet))
        // Only the first send is recorded; the one to the disconnected watch never reaches
        // PebbleStandIn.sent.
        assertEquals(1, PebbleStandIn.sent.count { it.data == packet })
    }

    @Test fun watchAudioIs8kHzSamplesSentIn512BytePacketsEachAfterTheAck() {
        StandIn.start()
        StandIn.keys["openai"] = "key-openai"
        // One of these arguments turns on the watch audio experiment, which the following wait
        // confirms.
        station.saveListening("", 1f, true, "openai", "cedar", "key-openai") {}
        Robolectric.buildService(GadgetListener::class.java).create()
        until { station.state.value.config.watchAudioExperiment }
        // The watch announces itself ready, with 8000 under 10_026u, the rate in the test's name.
        assertEquals(ReceiveResult.Ack, deliver(app, 10_000u to Text("ready"), 10_020u to Int32(1), 10_026u to Int32(8_000)))
        // The watch acknowledges each packet later; a packet sent before that would be counted.
        var waiting: Pair<Int, Int>? = null
        // Counts packets that arrive while an earlier one is still awaiting its acknowledgement.
        var early = 0
        // Every packet the phone sends passes through this hook; one carrying 10_017u is an audio
        // packet whose sequence, with its segment from 10_022u, is held until acknowledged.
        PebbleStandIn.watchapp = { packet ->
            val sequence = packet.data[10_017u] as? Int32
            if (sequence != null) { if (waiting != null) early++; waiting = ((packet.data[10_022u] as? Int32)?.value ?: 0) to sequence.value }
        }
        assertEquals(ReceiveResult.Ack, deliver(app, 10_000u to Text("speak-test"), 10_013u to Int32(1)))
        // Each poll acknowledges the held packet with its sequence and segment. If the packet last
        // sent carries 10_016u, it also reports that segment done under 10_024u, until the station
        // says the watch finished reading.
        until {
            waiting?.let { (segment, sequence) ->
                waiting = null
                deliver(app, 10_013u to Int32(1), 10_018u to Int32(sequence), 10_022u to Int32(segment))
                if (PebbleStandIn.sent.last().data[10_016u] != null) deliver(app, 10_013u to Int32(1), 10_024u to Int32(segment))
            }
            station.state.value.audioStatus == "Watch finished reading the reply."
        }
        // Sizes announced under 10_014u, one per section in send order, and payload sizes under
        // 10_015u grouped by segment in first-seen order.
        val sections = PebbleStandIn.sent.mapNotNull { (it.data[10_014u] as? Int32)?.value }
        val chunks = PebbleStandIn.sent.filter { it.data[10_015u] != null }
            .groupBy({ (it.data[10_022u] as Int32).value }, { (it.data[10_015u] as Bytes).value.size }).values
        assertEquals(0, early)
        // Each section's announced size equals the bytes sent for it, so samples go one per byte.
        assertEquals(sections, chunks.map { it.sum() })
        // A 13759-byte section, for instance, would go as 26 packets of 512 and a final one of
        // 447.
        assertTrue(chunks.all { sizes -> sizes.dropLast(1).all { it == 512 } && sizes.last() <= 512 })
        // The test phrase: 43 characters of 40 ms each from the speech stand-in, at 8 kHz, less its silent first sample.
        assertEquals(SpokenText.TEST.length * 320 - 1, sections.sum())
    }
}
