/*
 * Reads reply text aloud chunk by chunk through the prepared text-to-speech engine, after refusing
 * to start when media audio is muted, at zero volume, or denied audio focus. Every status change
 * and all cleanup run only while mine still equals token, so a newer request takes over without
 * this one overwriting its state. Cancellation records a status and is rethrown, while other
 * failures become the status message.
 */
package com.norveren.gadgetwatch

import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AndroidSpeech.playNext(
    text: String,
    config: Config,
    mine: Long,
    id: String,
) {
    try {
        val chunks = SpokenText.chunks(text)
        // The IllegalArgumentException from a failed require reaches the generic catch, whose
        // handler shows this message as the status.
        require(chunks.isNotEmpty()) { "This reply has no text to read aloud." }
        val current = prepare(config)
        val volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maximum = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val muted = manager.isStreamMute(AudioManager.STREAM_MUSIC)
        val warning = SpeechPolicy.volumeHint(volume, maximum, muted)
        // A muted or zero-volume stream fails here, before focus is requested, and the message
        // from volumeHint is shown when it has one.
        check(!muted && volume != 0) {
            warning ?: "Media audio is muted. Check Sound settings, then try Listen again."
        }
        check(manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            "Audio is busy. Try Listen again."
        }
        val spoken = listOfNotNull("Playing through Android audio output.", warning)
            .joinToString(" ")
        for (chunk in chunks) utterance(
            {
                // Status is set only while this call is still the newest request and its id is
                // still the active one.
                if (mine == token && mutable.value.active == id) mutable.update {
                    it.copy(status = spoken)
                }
            },
        ) { progress ->
            current.speak(chunk, TextToSpeech.QUEUE_FLUSH, Bundle(), progress)
        }
        if (mine == token) mutable.update {
            it.copy(
                active = null,
                status = listOfNotNull("Finished reading.", warning).joinToString(" "),
            )
        }
    } catch (error: CancellationException) {
        // TimeoutCancellationException is a subclass of CancellationException, so timeouts land
        // here and get their own message.
        if (mine == token) mutable.update {
            it.copy(
                active = null,
                status =
                    if (error is TimeoutCancellationException)
                        "Speech timed out. Check Android text-to-speech settings, then try Listen again."
                    else "Playback stopped.",
            )
        }
        // Rethrowing lets the coroutine still finish as cancelled.
        throw error
    } catch (error: Exception) {
        if (mine == token) mutable.update {
            it.copy(
                active = null,
                status = error.message ?: "Speech unavailable. Your answer is still saved.",
            )
        }
    } finally {
        // Only the latest playback request releases the engine and audio focus.
        if (mine == token) {
            engine?.stop()
            phoneJob = null
            mutable.update { it.copy(active = null) }
            manager.abandonAudioFocusRequest(focus)
        }
    }
}
