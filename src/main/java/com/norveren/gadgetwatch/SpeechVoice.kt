package com.norveren.gadgetwatch

/** A voice offered in Listening settings: an installed Android voice or a hosted service's voice. */
data class SpeechVoice(val id: String, val label: String)
