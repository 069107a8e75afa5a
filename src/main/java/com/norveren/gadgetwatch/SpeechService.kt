/*
 * Holds one speech service's identifier, label, model and offered voices.
 */
package com.norveren.gadgetwatch

data class SpeechService(
    val id: String,
    val label: String,
    val model: String,
    val voices: List<SpeechVoice>,
)
