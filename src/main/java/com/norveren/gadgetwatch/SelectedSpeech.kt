/*
 * The speech the Listening settings choose (config.speechProvider): Android's voices through
 * AndroidSpeech, or a hosted service through HostedSpeechClient. Hosted speech is fetched as WAV in
 * pieces the service accepts; on the phone each piece plays through a MediaPlayer, and for the watch
 * it becomes 8 kHz samples at the saved speed. Both share AndroidSpeech's state.
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.speech.tts.TextToSpeech
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class SelectedSpeech(private val context: Context, private val hosted: HostedSpeechClient) : SpeechOutput {
    private val android = AndroidSpeech(context)
    private val scope = MainScope()
    private var job: Job? = null
    override val state = android.state

    /**
     * Any provider other than "android", including an empty one, counts as hosted.
     */
    private fun Config.hosted() = speechProvider != "android"

    override fun configure(config: Config) = android.configure(config)

    override fun play(text: String, id: String, config: Config) {
        // Cancels both the hosted job and Android playback first, so only one request plays.
        stopPhone()
        if (!config.hosted()) return android.play(text, id, config)
        // Shares AndroidSpeech's token, so only the newest request of either kind changes the state.
        val mine = ++android.token
        fun show(change: (SpeechState) -> SpeechState) { if (mine == android.token) android.mutable.update(change) }
        show { it.copy(active = id, status = "") }
        job = scope.launch {
            try {
                // When chunking yields nothing, one empty request still goes to the service, so
                // the status updates and the finally step still run as for any text.
                for (chunk in SpokenText.chunks(text, 600).ifEmpty { listOf("") }) {
                    // Each piece is fetched only after the previous one finished playing.
                    val wave = hosted.synthesize(chunk, config)
                    show { it.copy(status = "Playing through Android audio output.") }
                    playWave(wave, config.speechRate)
                }
                show { it.copy(status = "Finished reading.") }
            } catch (error: CancellationException) {
                show { it.copy(status = "Playback stopped.") }
                // Rethrown so the coroutine ends as cancelled after the status is shown.
                throw error
            } catch (error: Exception) {
                // Any other failure ends the loop and shows its message, or a fallback line when
                // it has none.
                show { it.copy(status = error.message ?: "Speech unavailable. Your answer is still saved.") }
            } finally {
                // Clears the active reply only when no newer request has taken the token.
                show { it.copy(active = null) }
            }
        }
    }

    private suspend fun playWave(wave: ByteArray, rate: Float) {
        val file = File.createTempFile("hosted", ".wav", context.cacheDir).apply { writeBytes(wave) }
        val player = MediaPlayer()
        try {
            // Suspends until completion or an error; the error listener returns true, which marks
            // the error handled so the completion listener is not also called.
            suspendCancellableCoroutine { done ->
                player.setOnCompletionListener { done.resume(Unit) }
                player.setOnErrorListener { _, _, _ -> done.resumeWithException(SpeechFailure(SpeechPolicy.error(TextToSpeech.ERROR_OUTPUT))); true }
                player.setDataSource(file.path)
                player.prepare()
                // The saved speech rate sets the playback speed, e.g. 1.5 plays half again as
                // fast.
                player.playbackParams = PlaybackParams().setSpeed(rate)
                player.start()
            }
        } finally {
            // Runs on cancellation too, so a stopped request releases its player and temp file.
            player.release()
            file.delete()
        }
    }

    override suspend fun preview(text: String, config: Config): ByteArray =
        if (config.hosted()) AudioPcm.fromWave(hosted.synthesize(SpokenText.preview(text), config), config.speechRate)
        else android.preview(text, config)

    override fun watchAudio(text: String, config: Config): Flow<ByteArray> =
        if (!config.hosted()) android.watchAudio(text, config) else flow {
            // Unlike play, empty text emits nothing here.
            for (chunk in SpokenText.chunks(text, 600)) emit(AudioPcm.fromWave(hosted.synthesize(chunk, config), config.speechRate, preview = false))
        }

    override fun stopPhone() {
        job?.cancel()
        // Cleared so a later stopPhone has no job to cancel.
        job = null
        android.stopPhone()
    }

    override fun stop() {
        stopPhone()
        android.stop()
    }

    override fun close() {
        // The scope is cancelled first, so hosted playback stops before the clients close.
        scope.cancel()
        hosted.close()
        android.close()
    }
}
