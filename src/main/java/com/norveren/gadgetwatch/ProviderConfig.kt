/*
 * Serializable provider settings (model, endpoint and tool options), each taking its default when
 * missing.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class ProviderConfig(
    val model: String = "",
    val endpoint: String = "",
    val tools: ToolConfig = ToolConfig(),
)
