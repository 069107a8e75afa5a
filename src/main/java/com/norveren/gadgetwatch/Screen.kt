package com.norveren.gadgetwatch

import kotlinx.serialization.json.JsonObject

/**
 * Flat, immutable snapshot of everything the Compose screen needs to draw.
 */
data class Screen(
    val loaded: Boolean = false,
    val config: Config = Config(),
    val configured: Boolean = false,
    val turns: List<Turn> = emptyList(),
    val thread: String = "",
    val busy: Boolean = false,
    val status: String = "Opening your communicator…",
    val watches: List<Watch> = emptyList(),
    val host: String? = null,
    val handoff: String? = null,
    val settingsRequested: Boolean = false,
    val providerConfigs: Map<String, ProviderConfig> = emptyMap(),
    val configuredProviders: Set<String> = emptySet(),
    val watchSpeaker: Boolean = false,
    val watchMuted: Boolean = false,
    val audioStatus: String = "",
    val providerCheck: ProviderCheckState = ProviderCheckState(),
    val answerSetupSaving: Boolean = false,
    val listeningSetupSaving: Boolean = false,
    val toolsSetupSaving: Boolean = false,
    val settingsSection: String = "Answers",
    val watchAudioBuffer: Int = 8000,
    val agents: AgentState = AgentState(),
    val toolApproval: ToolApproval? = null,
    val agentBusy: Boolean = false,
    val connectionCatalogs: Map<String, McpCatalog> = emptyMap(),
    val agentStatus: String = "",
    val tasksRequested: Boolean = false,
    val agentAttachment: String = "",
    val hostSchedules: Map<String, List<JsonObject>> = emptyMap(),
)
