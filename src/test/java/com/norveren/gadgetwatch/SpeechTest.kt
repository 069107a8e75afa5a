/*
 * Checks the speech paths against the StandIn server and Robolectric. HostedSpeechClient
 * synthesizes audio for four hosted services, using a key map the test can change between calls.
 * The app's station reads aloud through the shadowed Android TextToSpeech, and a muted media
 * stream gives a volume hint instead of speech. saveListening refuses a voice the chosen service
 * does not offer.
 */
package com.norveren.gadgetwatch

import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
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
    /**
     * The application, which the tests cast to GadgetApplication to reach its station.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Backs the Secrets the client reads, so a test can swap in a wrong key between calls.
     */
    private val keys = mutableMapOf<String, String>()
    private val hosted = HostedSpeechClient(HttpClient(OkHttp), object : Secrets {
        override suspend fun get(provider: String) = keys[provider]
        override suspend fun put(provider: String, key: String) { keys[provider] = key }
    })

    /**
     * Idles the main looper up to 1000 times with 10 ms sleeps, about ten seconds, then fails.
     */
    private fun until(done: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("condition not reached")
    }

    @Test fun hostedVoicesGiveWaveAudioAndABadKeyGivesTheSpeechMessage() = runBlocking {
        StandIn.start()
        for (service in SpeechCatalog.all.filter { it.id in setOf("elevenlabs", "openai", "mistral", "runware") }) {
            val config = Config(speechProvider = service.id, hostedVoice = service.voices.first().id)
            StandIn.keys[service.id] = "key-${service.id}"
            keys[service.id] = "key-${service.id}"
            val short = hosted.synthesize("Hi there.", config)
            val long = hosted.synthesize("Hi there, this is a longer reply.", config)
            // Both results are WAVE files: "RIFF" at bytes 0 to 4 and "WAVE" at bytes 8 to 12.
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
        // The test delivers SUCCESS to the engine's init listener itself, so the station treats
        // the engine as ready.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        media.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0)
        station.testVoice(provider = "android")
        until { station.speech.state.value.status == "Finished reading." }
        assertEquals(SpokenText.TEST, engine.lastSpokenText)

        media.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        station.testVoice(provider = "android")
        // At volume 0 the status becomes the hint for that level, and the spoken list keeps its
        // single earlier entry.
        until { station.speech.state.value.status == SpeechPolicy.volumeHint(0, 15, false) }
        assertEquals(listOf(SpokenText.TEST), engine.spokenTextList)
    }

    @Test fun listeningSettingsRefuseAVoiceTheServiceLacks() {
        val station = (context as GadgetApplication).station
        until { station.state.value.loaded }
        var saved = 0
        // The callback must not run and the provider must stay "android"; the 20 idle rounds give
        // a wrongly accepted save time to appear.
        station.saveListening("", 1f, false, "openai", "no-such-voice", "", { saved++ })
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(0 to "android", saved to station.state.value.config.speechProvider)
        station.saveListening("", 1f, false, "openai", "cedar", "", { saved++ })
        until { saved == 1 && station.state.value.config.speechProvider == "openai" }
    }
}
