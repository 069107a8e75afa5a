/*
 * Plays text through the phone's speech after making sure the watch has stopped its own audio. The
 * turn is claimed so the watch does not read it automatically, and any stop is sent and its receipt awaited.
 * destinationGeneration is checked before and after that wait, so a newer destination choice wins.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun Station.playOnPhone(turn: Turn?, mine: Long, text: String, id: String, config: Config) {
    if (turn != null) {
        change { current ->
            current.copy(
                turns = current.turns.map { candidate ->
                    if (candidate.id == turn.id) {
                        candidate.copy(autoAudioClaimed = true)
                    } else {
                        candidate
                    }
                },
            )
        }
    }
    // A newer destination choice changes destinationGeneration, so this stale call quits before
    // touching audio.
    if (mine != destinationGeneration) return
    (stopAudioLocal() ?: audioStopReceipt?.first)?.let { stopped ->
        val completion = rememberStop(stopped)
        mutable.update {
            it.copy(status = "Stopping watch speech before playing on the phone…")
        }
        var confirmed = false
        try {
            // Ask the watch to stop up to three times, waiting for its receipt after each request.
            repeat(3) {
                if (!confirmed) {
                    send(stopped.watch, audioStopped(stopped))
                    // withTimeoutOrNull yields null after two seconds, and == true turns that into
                    // false; three misses take about six seconds.
                    confirmed = withTimeoutOrNull(2_000) {
                        completion.await()
                        true
                    } == true
                }
            }
            if (!confirmed) {
                mutable.update {
                    it.copy(
                        status = "The watch has not confirmed Stop. Stop it on the watch, then choose Listen again.",
                    )
                }
                return
            }
        } finally {
            // Clears the shared receipt only once it has completed and still refers to this stop,
            // leaving any newer one in place.
            if (completion.isCompleted && audioStopReceipt?.first == stopped) audioStopReceipt = null
        }
    }
    if (mine != destinationGeneration) return
    mutable.update { it.copy(status = "") }
    speech.play(text, id, config)
}
