package com.norveren.gadgetwatch

import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import io.beldavex.pebblekit2.client.DefaultPebbleSender
import io.beldavex.pebblekit2.client.PebbleStandIn
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem.Bytes
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem.Int32
import io.beldavex.pebblekit2.common.model.TransmissionResult
import io.beldavex.pebblekit2.common.model.WatchIdentifier
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val context = RuntimeEnvironment.getApplication()
    private val keys = mutableMapOf<String, String>()
    private val hosted = HostedSpeechClient(HttpClient(OkHttp), object : Secrets {
        override suspend fun get(provider: String) = keys[provider]
        override suspend fun put(provider: String, key: String) { keys[provider] = key }
    })

    private fun until(done: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("condition not reached")
    }

    @After fun reset() = PebbleStandIn.reset()

    @Test fun hostedVoicesGiveWaveAudioAndABadKeyGivesTheSpeechMessage() = runBlocking {
        StandIn.start()
        for (service in SpeechCatalog.all.filter { it.id in setOf("elevenlabs", "openai", "mistral") }) {
            val config = Config(speechProvider = service.id, hostedVoice = service.voices.first().id)
            StandIn.keys[service.id] = "key-${service.id}"
            keys[service.id] = "key-${service.id}"
            val short = hosted.synthesize("Hi there.", config)
            val long = hosted.synthesize("Hi there, this is a longer reply.", config)
            assertEquals("RIFF", short.decodeToString(0, 4))
            assertEquals("WAVE", long.decodeToString(8, 12))
            assertTrue(service.id, long.size > short.size)
            keys[service.id] = "wrong-key"
            val failure = runCatching { hosted.synthesize("Hi there.", config) }.exceptionOrNull()
            assertEquals("${service.label} rejected the speech key. Check the saved key. (HTTP 401)", failure?.message)
        }
    }

    @Test fun androidSpeechSpeaksAndReportsAMutedStream() {
        val station = (context as GadgetApplication).station
        val media = context.getSystemService(AudioManager::class.java)!!
        until { station.state.value.loaded }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        media.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0)
        station.testVoice(provider = "android")
        until { station.speech.state.value.status == "Finished reading." }
        assertEquals(SpokenText.TEST, engine.lastSpokenText)

        media.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        station.testVoice(provider = "android")
        until { station.speech.state.value.status == SpeechPolicy.volumeHint(0, 15, false) }
        assertEquals(listOf(SpokenText.TEST), engine.spokenTextList)
    }

    @Test fun watchAudioIs8kHzSamplesSentIn512BytePacketsEachAfterTheAck() {
        StandIn.start()
        StandIn.keys["openai"] = "key-openai"
        keys["openai"] = "key-openai"
        val sender = DefaultPebbleSender(context)
        val statuses = mutableListOf<String>()
        val audio = WatchAudioSender(
            MainScope(),
            SelectedSpeech(context, hosted),
            { watch, data -> sender.sendDataToPebble(UUID.randomUUID(), data, listOf(WatchIdentifier(watch)))[WatchIdentifier(watch)] == TransmissionResult.Success },
            { statuses += it },
        )
        // The watch acknowledges each packet later; a packet sent before that would be counted.
        var waiting: Pair<Int, Int>? = null
        var early = 0
        PebbleStandIn.watchapp = { packet ->
            if (waiting != null) early++
            waiting = ((packet.data[10_022u] as? Int32)?.value ?: 0) to (packet.data[10_017u] as Int32).value
        }
        PebbleStandIn.connect("W1", "Wrist")
        audio.start("W1", 0, 1, SpokenText.TEST, Config(speechProvider = "openai"), full = true, bufferBytes = 8_000)
        until {
            waiting?.let { (segment, sequence) ->
                waiting = null
                audio.acknowledge("W1", 0, 1, sequence, segment)
                if (PebbleStandIn.sent.last().data[10_016u] != null) audio.played("W1", 0, 1, segment)
            }
            statuses.lastOrNull() == "Watch finished reading the reply."
        }
        val sections = PebbleStandIn.sent.mapNotNull { (it.data[10_014u] as? Int32)?.value }
        val chunks = PebbleStandIn.sent.filter { it.data[10_015u] != null }
            .groupBy({ (it.data[10_022u] as Int32).value }, { (it.data[10_015u] as Bytes).value.size }).values
        assertEquals(0, early)
        assertEquals(sections, chunks.map { it.sum() })
        assertTrue(chunks.all { sizes -> sizes.dropLast(1).all { it == 512 } && sizes.last() <= 512 })
        // 43 characters of 40 ms each at 8 kHz, less the silent first sample.
        assertEquals(SpokenText.TEST.length * 320 - 1, sections.sum())
    }

    @Test fun listeningSettingsRefuseAVoiceTheServiceLacks() {
        val station = (context as GadgetApplication).station
        until { station.state.value.loaded }
        var saved = 0
        station.saveListening("", 1f, false, "openai", "no-such-voice", "", { saved++ })
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(0 to "android", saved to station.state.value.config.speechProvider)
        station.saveListening("", 1f, false, "openai", "cedar", "", { saved++ })
        until { saved == 1 && station.state.value.config.speechProvider == "openai" }
    }
}
