package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

/**
 * A named agent profile: where it runs (mode + host + profile), which
 * answer provider it uses, and what it can touch (skills + device
 * connections).
 */
@Serializable
data class AgentProfile(
    val id: String = "phone",
    val name: String = "Phone",
    /** Where the agent runs; defaults to "phone". */
    val mode: String = "phone",
    /** Enabled skill ids. */
    val skills: List<String> = emptyList(),
    /** Enabled device-connection ids. */
    val connections: List<String> = emptyList(),
    /** Which configured endpoint this agent lives on. */
    val hostId: String = "",
    /** The profile name on that endpoint. */
    val hostProfileId: String = "",
    val pinned: Boolean = true,
    /** Explicit answer provider. Null = app default. */
    val answer: ProviderConfig? = null,
    /** Connected third-party tool id; "" = none. */
    val provider: String = "",
    /** Adapter id for a custom tool; "" otherwise. */
    val customToolAdapter: String = ""
)
