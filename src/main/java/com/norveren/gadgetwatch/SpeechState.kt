/*
 * Immutable speech setup snapshot whose defaults describe the state before installed voices are
 * ready.
 */
package com.norveren.gadgetwatch

data class SpeechState(
    val ready: Boolean = false,
    val active: String? = null,
    val status: String = "Preparing installed voices…",
    val voices: List<SpeechVoice> = emptyList(),
    val initializing: Boolean = false,
)
