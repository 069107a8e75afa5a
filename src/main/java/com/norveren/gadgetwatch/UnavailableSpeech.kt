/*
 * Implements SpeechOutput for when speech cannot run: the state carries the unavailable status,
 * and preview throws. Play, stopPhone, stop and close do nothing.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.flow.MutableStateFlow

class UnavailableSpeech : SpeechOutput {
    override val state = MutableStateFlow(SpeechState(status = "Speech is unavailable."))
    override suspend fun preview(text: String, config: Config): ByteArray =
        error("Speech is unavailable.")
    override fun play(text: String, id: String, config: Config) = Unit
    override fun stopPhone() = Unit
    override fun stop() = Unit
    override fun close() = Unit
}
