/*
 * Holds one question-and-answer record as an immutable serializable data class, so a changed
 * record is made with copy().
 */
package com.norveren.gadgetwatch

import com.norveren.publicdata.OutdoorConfig
import com.norveren.publicdata.OutdoorReading
import kotlinx.serialization.Serializable

/**
 * Only the first six fields are required; the rest have defaults, so decoding fills any missing
 * from the input, and a new record starts with state "working".
 */
@Serializable
data class Turn(
    val id: String,
    val thread: String,
    val created: Long,
    val question: String,
    val provider: String,
    val model: String,
    val endpoint: String = "",
    val answer: String = "",
    val state: String = "working",
    val error: String = "",
    val wire: String = "",
    val autoWatchVoice: Boolean = false,
    val autoAudioClaimed: Boolean = false,
    val summary: String = "",
    val sources: List<SourceCitation> = emptyList(),
    val toolsUsed: List<String> = emptyList(),
    val searchSuggestions: String = "",
    val outsideSelection: com.norveren.publicdata.OutdoorConfig? = null,
    val outsideReadings: List<com.norveren.publicdata.OutdoorReading> = emptyList(),
    val profileId: String = "phone",
    val profileRevision: String = "",
    val reported: String = ""
)
