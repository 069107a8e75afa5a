/*
 * Holds every agent setting (profiles, skills, MCP connections, tools, grants, hosts, tasks and
 * notification bookkeeping) as one immutable serializable value, and resolves the selected profile
 * by id.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

/** All agent settings in one serializable graph. */
@Serializable
data class AgentState(
    val profiles: List<AgentProfile> = listOf(AgentProfile()),
    val selected: String = "phone",
    val skills: List<SkillBundle> = emptyList(),
    val connections: List<McpConnection> = emptyList(),
    val tools: List<McpTool> = emptyList(),
    val grants: List<ToolGrant> = emptyList(),
    // Host descriptors and the profiles each host offers.
    val hosts: List<AgentHost> = emptyList(),
    val hostProfiles: Map<String, List<HostProfile>> = emptyMap(),
    val tasks: List<HostTask> = emptyList(),
    val notified: Map<String, Long> = emptyMap(),
    val notifications: BackgroundNotificationConfig = BackgroundNotificationConfig(),
    val submissions: Map<String, HostSubmission> = emptyMap(),
    // Ids of tasks that were already reported.
    val reportedTasks: Set<String> = emptySet(),
) {
    /**
     * Matches selected against profile ids; if none match, the first profile is used, and an empty
     * list gives a fresh default AgentProfile, so this never returns null.
     */
    fun profile(): AgentProfile = profiles.firstOrNull { it.id == selected } ?: profiles.firstOrNull() ?: AgentProfile()

    companion object
}
