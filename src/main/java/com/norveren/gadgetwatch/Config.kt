/*
 * Holds the settings as one immutable serializable value; every field has a default, so decoding
 * input that lacks a key fills in the default shown here.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

/**
 * As a data class, one setting is changed with copy(), which keeps every other field; tools nests
 * a ToolConfig that must itself be serializable.
 */
@Serializable
data class Config(
    val provider: String = "openai",
    val model: String = "gpt-5.6-terra",
    val endpoint: String = "",
    val anthropicWorkspace: String = "",
    val watchId: String = "",
    // Whether the user wants extra-large watch text.
    val largeWatchText: Boolean = false,
    val voice: String = "",
    val speechRate: Float = 1.0f,
    val watchAudioExperiment: Boolean = false,
    val speechProvider: String = "android",
    val hostedVoice: String = "cedar",
    val autoReadWatch: Boolean = false,
    // Revision of the auto-read setting; 0 when absent.
    val autoReadRevision: Int = 0,
    val tools: ToolConfig = ToolConfig(),
    // Revision of the tools setting; 1 when absent.
    val toolsRevision: Int = 1,
)
