/*
 * Holds a serializable snapshot of state, with every field defaulted so an empty Saved() is valid
 * and decoding fills absent fields with their defaults.
 */
package com.norveren.gadgetwatch

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Omitting thread generates a fresh random UUID each time, while copy() keeps the existing value.
 */
@Serializable
data class Saved(
    val config: Config = Config(),
    val keys: Map<String, String> = emptyMap(),
    val thread: String = UUID.randomUUID().toString(),
    val turns: List<Turn> = emptyList(),
    val claimed: List<String> = emptyList(),
    val highWater: Map<String, Int> = emptyMap(),
    val providerConfigs: Map<String, ProviderConfig> = emptyMap(),
    val audioHighWater: Map<String, Int> = emptyMap(),
    val catalogRevision: Int = 0,
    val agents: AgentState = AgentState(),
)
