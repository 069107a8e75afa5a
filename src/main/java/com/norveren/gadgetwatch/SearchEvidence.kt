/*
 * Pairs search context text with its source citations and the names of the tools used.
 */
package com.norveren.gadgetwatch

data class SearchEvidence(
    val context: String,
    val sources: List<SourceCitation>,
    val toolsUsed: List<String>,
)
