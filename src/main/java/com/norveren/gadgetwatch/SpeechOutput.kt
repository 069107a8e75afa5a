/*
 * Defines the contract for speech playback: an observable state, calls to play and stop, preview
 * synthesis, and optional hooks. By default configure does nothing and watchAudio emits an error.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

interface SpeechOutput {
    val state: StateFlow<SpeechState>

    fun play(text: String, id: String, config: Config)

    fun stop()

    fun stopPhone()

    fun close()

    /** Synthesizes a preview clip for [config]. */
    suspend fun preview(text: String, config: Config): ByteArray

    fun configure(config: Config) {}

    /** Audio bytes for the watch; by default this always fails with [SpeechFailure]. */
    fun watchAudio(text: String, config: Config): Flow<ByteArray> =
        flow { throw SpeechFailure("Full watch speech is unavailable.") }
}
