/*
 * Plays a text reply as audio on a watch. SpeechOutput turns the text into audio bytes, which go
 * out in 512-byte packets through send, each one waiting for the watch's acknowledgement before
 * the next. start launches one coroutine per attempt: either a short preview or, when full is set,
 * a stream of numbered sections paced against playback reports. stop cancels that coroutine.
 * Outside callers feed acknowledge and played with watch reports, and these complete the shared
 * waiting receipt and the played flow that transfer and awaitPlayed suspend on; reports for any
 * attempt other than the active one are ignored.
 */
package com.norveren.gadgetwatch

import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * send returns false when a packet did not go out, which transfer treats like a missed
 * acknowledgement; unconfirmedStop hears about an attempt just before its failure packet is sent.
 */
class WatchAudioSender(
    private val scope: CoroutineScope,
    private val speech: SpeechOutput,
    private val send: suspend (watch: String, payload: Map<UInt, PebbleDictionaryItem>) -> Boolean,
    private val status: (String) -> Unit,
    private val unconfirmedStop: (Attempt) -> Unit = {},
) {
    // Data-class equality on these three values is what isSame and every active == current check
    // compare.
    data class Attempt(val watch: String, val request: Int, val audio: Int)

    // Null when idle; the coroutine clears it on finishing only if no newer attempt has replaced
    // it.
    var active: Attempt? = null
        private set
    private var job: Job? = null
    // The one packet awaiting acknowledgement; only an acknowledge with matching segment and
    // sequence completes it.
    private var waiting: Receipt? = null
    // Highest section index the watch reports played, -1 before any; replaced by a fresh flow on
    // every start.
    private var played = MutableStateFlow(-1)
    // Highest section whose data chunks were all acknowledged; played rejects reports beyond it.
    private var sentThrough = -1

    fun isSame(watch: String, request: Int, audio: Int): Boolean =
        active == Attempt(watch, request, audio)

    fun acknowledge(watch: String, request: Int, audio: Int, sequence: Int, segment: Int = 0) {
        // Sequences restart at 0 in every section, so the segment must match too; preview receipts
        // hold segment 0, which the default argument matches.
        if (isSame(watch, request, audio)) waiting?.takeIf { it.sequence == sequence && it.segment == segment }?.done?.complete(Unit)
    }

    fun played(watch: String, request: Int, audio: Int, segment: Int) {
        if (!isSame(watch, request, audio) || segment < 0 || segment > sentThrough) return
        // maxOf keeps out-of-order reports from moving progress back: 3 then 2 leaves 3.
        played.value = maxOf(played.value, segment)
    }

    fun stop(message: String = "Watch audio stopped."): Attempt? {
        val previous = active
        active = null
        job?.cancel()
        job = null
        waiting?.done?.cancel()
        waiting = null
        // Speech is stopped and status reported only when something was running, so stop while
        // idle is silent and returns null.
        if (previous != null) {
            speech.stop()
            status(message)
        }
        return previous
    }

    fun start(
        watch: String,
        request: Int,
        audio: Int,
        text: String,
        config: Config,
        full: Boolean = false,
        bufferBytes: Int = 32_000,
    ) {
        // The earlier attempt is cancelled first, so at most one coroutine sends at a time.
        stop()
        val current = Attempt(watch, request, audio)
        active = current
        // A fresh flow and reset sentThrough keep reports from the previous attempt from counting
        // toward this one.
        played = MutableStateFlow(-1)
        sentThrough = -1
        job = scope.launch {
            try {
                if (full) {
                    // Full streaming may run up to 30 minutes overall; the preview path is limited
                    // to 90 seconds.
                    require(bufferBytes in 8_000..32_000)
                    withTimeout(30 * 60_000L) { stream(current, text, config, bufferBytes) }
                    return@launch
                }
                withTimeout(90_000) {
                status("Preparing a four-second watch preview…")
                val preview = speech.preview(text, config)
                require(preview.size in 1..32_000)
                var sequence = 0
                transfer(
                    current,
                    sequence++,
                    Wire.AUDIO_BEGIN to preview.size,
                    Wire.AUDIO_VERSION to 1,
                    Wire.AUDIO_FORMAT to 0,
                )
                // The percentage counts chunks already sent: with a 2,000-byte preview, chunk
                // index 3 shows 3*512*100/2000 = 76%.
                preview.asSequence().chunked(512).forEachIndexed { index, part ->
                    status("Sending watch preview: ${index * 512 * 100 / preview.size}%")
                    transfer(current, sequence++, Wire.AUDIO_CHUNK to part.toByteArray())
                }
                transfer(current, sequence++, Wire.AUDIO_END to 1)
                status("Preview sent. The watch plays up to four seconds.")
                // The attempt stays active during this wait, so stop and acknowledgements still
                // apply while the watch plays.
                delay(5_000)
                }
            } catch (error: CancellationException) {
                // Only a timeout of the still-current attempt is reported; cancellation from stop
                // or a newer start is rethrown.
                if (error is TimeoutCancellationException && active == current) {
                    status("Watch audio timed out. Your text reply is still available.")
                    sendFailure(current, "Watch audio timed out. Try again.")
                } else throw error
            } catch (error: Exception) {
                // A failed require, an unacknowledged packet or a SpeechFailure ends here; only a
                // SpeechFailure shows its own message.
                if (active == current) {
                    status(
                        (error as? SpeechFailure)?.message
                            ?: "Watch audio failed. Check the selected voice and watch connection.",
                    )
                    sendFailure(current, "Audio unavailable. Check phone voice settings.")
                }
            } finally {
                // The guard leaves a newer attempt's state intact when a replaced coroutine
                // finishes late.
                if (active == current) {
                    active = null
                    waiting = null
                    job = null
                }
            }
        }
    }

    private suspend fun sendFailure(current: Attempt, message: String) {
        // The callback runs before the failure packet, whether or not that packet is delivered.
        unconfirmedStop(current)
        try {
            withTimeout(6_000) {
                send(
                    current.watch,
                    packet(
                        Wire.ID to current.request,
                        Wire.AUDIO_ID to current.audio,
                        Wire.COMMAND to "audio-error",
                        Wire.STATUS to message,
                    ),
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate; any other error from the failure send is ignored.
            throw cancelled
        } catch (_: Exception) {
            // Best effort: the failure has already been reported through status.
        }
    }

    private suspend fun stream(
        current: Attempt,
        text: String,
        config: Config,
        bufferBytes: Int,
    ) {
        var segment = 0
        status("Preparing your saved voice for the watch…")
        var pendingSegment: ByteArray? = null
        // A one-element buffer applies backpressure so no emitted audio is dropped.
        speech.watchAudio(text, config).buffer(1).collect { samples ->
            require(samples.size in 1..1_600_000)
            // Each piece is held until the next exists, so only the last piece of the whole stream
            // is sent as final. For 70,000 bytes at 32,000 the pieces are 32,000, 32,000 and
            // 6,000; the first two go out as sections, and 6,000 waits for the next emission or
            // the final send.
            for (start in samples.indices step bufferBytes) {
                val completed = pendingSegment
                if (completed != null) {
                    segment = streamSection(current, segment, completed, isFinal = false)
                }
                pendingSegment = samples.copyOfRange(start, minOf(start + bufferBytes, samples.size))
            }
        }
        // If nothing was emitted, nothing is pending, and that is reported as a SpeechFailure.
        val finalSegment = pendingSegment ?: throw SpeechFailure("This reply has no text to read aloud.")
        segment = streamSection(current, segment, finalSegment, isFinal = true)
        status("Playing the final section on your watch…")
        // segment now counts the sections sent, so segment - 1 is the final section's index.
        awaitPlayed(current, segment - 1)
        status("Watch finished reading the reply.")
    }

    private suspend fun streamSection(
        current: Attempt,
        segment: Int,
        samples: ByteArray,
        isFinal: Boolean,
    ): Int {
        // Section indexes are capped at 8,191.
        require(segment < 8_192)
        // Keep at most two sections ahead of what the watch has played.
        if (segment >= 2) awaitPlayed(current, segment - 2)
        // Sequence numbering restarts in every section.
        var nextSequence = 0
        status("Sending watch speech section ${segment + 1}…")
        // The opening packet carries the section's byte length, index and final flag before any
        // data.
        transfer(
            current,
            nextSequence++,
            Wire.AUDIO_BEGIN to samples.size,
            Wire.AUDIO_VERSION to 2,
            Wire.AUDIO_FORMAT to 0,
            Wire.AUDIO_SEGMENT to segment,
            Wire.AUDIO_FINAL to if (isFinal) 1 else 0,
        )
        samples.asSequence().chunked(512).forEach { part ->
            transfer(current, nextSequence++, Wire.AUDIO_SEGMENT to segment, Wire.AUDIO_CHUNK to part.toByteArray())
        }
        // Set after the data chunks but before the closing packet; from here, played reports for
        // this section are accepted.
        sentThrough = segment
        transfer(current, nextSequence++, Wire.AUDIO_SEGMENT to segment, Wire.AUDIO_END to 1)
        return segment + 1
    }

    private suspend fun awaitPlayed(current: Attempt, index: Int) {
        // Up to four 12-second waits, about 48 seconds in all. After each timed-out wait a
        // progress packet is sent, and its result is not checked.
        repeat(4) {
            if (
                withTimeoutOrNull(12_000L) {
                    played.first { it >= index }
                } != null
            ) return
            send(
                current.watch,
                packet(
                    Wire.ID to current.request,
                    Wire.AUDIO_ID to current.audio,
                    Wire.COMMAND to "audio-progress",
                ),
            )
        }
        // Reached only when all four waits timed out.
        throw SpeechFailure("Watch playback did not finish. Your text reply is still available.")
    }

    private suspend fun transfer(
        current: Attempt,
        sequence: Int,
        vararg data: Pair<UInt, Any>,
    ) {
        // The segment comes from the section key when present and is 0 otherwise, matching what
        // acknowledge compares.
        val receipt = Receipt(
            segment = data.firstOrNull { it.first == Wire.AUDIO_SEGMENT }?.second as? Int ?: 0,
            sequence = sequence,
            done = CompletableDeferred(),
        )
        // Set before the first send, so an acknowledgement that arrives quickly still finds it.
        waiting = receipt
        val payload = packet(
            Wire.ID to current.request,
            Wire.AUDIO_ID to current.audio,
            Wire.AUDIO_SEQUENCE to sequence,
            *data,
        )
        // Three tries of 4 seconds each. A false from send ends a try at once, and the same
        // payload with the same receipt is resent, so a late acknowledgement of an earlier try
        // still counts.
        repeat(3) {
            val acknowledged = withTimeoutOrNull(4_000) {
                if (!send(current.watch, payload)) return@withTimeoutOrNull false
                receipt.done.await()
                true
            }
            if (acknowledged == true) {
                waiting = null
                return
            }
        }
        // Thrown after about 12 seconds without acknowledgement; start reports it as a generic
        // failure.
        error("Watch did not acknowledge audio")
    }

    private data class Receipt(val segment: Int, val sequence: Int, val done: CompletableDeferred<Unit>)

    companion object {
        /**
         * Each value is converted by its runtime type; any other type throws, and a repeated key
         * keeps the last value.
         */
        fun packet(vararg items: Pair<UInt, Any>): Map<UInt, PebbleDictionaryItem> = buildMap {
            items.forEach { (key, value) ->
                put(
                    key,
                    when (value) {
                        is String -> PebbleDictionaryItem.Text(value)
                        is Int -> PebbleDictionaryItem.Int32(value)
                        is ByteArray -> PebbleDictionaryItem.Bytes(value)
                        else -> error("Unsupported audio packet")
                    },
                )
            }
        }
    }
}
