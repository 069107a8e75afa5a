/*
 * Holds a source title and URL as a value for kotlinx.serialization.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class SourceCitation(val title: String, val url: String)
