/*
 * Bundles one answer's full text and summary with optional citations, tools used, search
 * suggestions and outdoor readings.
 */
package com.norveren.gadgetwatch

import com.norveren.publicdata.OutdoorReading

data class Reply(
    val text: String,
    val summary: String,
    val sources: List<SourceCitation> = emptyList(),
    val toolsUsed: List<String> = emptyList(),
    val searchSuggestions: String = "",
    val outsideReadings: List<OutdoorReading> = emptyList(),
)
