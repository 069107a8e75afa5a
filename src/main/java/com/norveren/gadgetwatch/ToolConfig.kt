/*
 * Holds tool settings as one immutable record: a master enabled flag, per-tool toggles, a search
 * service name, a call limit and optional outdoor settings with consent text.
 */
package com.norveren.gadgetwatch

import com.norveren.publicdata.OutdoorConfig
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any field missing from the input with its default, so an empty
 * object decodes as disabled with only webSearch on.
 */
@Serializable
data class ToolConfig(
    val enabled: Boolean = false,
    val webSearch: Boolean = true,
    val webFetch: Boolean = false,
    val codeExecution: Boolean = false,
    val xSearch: Boolean = false,
    val maps: Boolean = false,
    val clock: Boolean = false,
    val searchService: String = "native",
    val maxCalls: Int = 3,
    val outsideEnabled: Boolean = false,
    val outside: OutdoorConfig? = null,
    val outsideConsent: String = "",
)
