/*
 * Exposes one profile's MCP tools to an agent and runs the agent's calls through the controller.
 * Each tool's name comes from AgentPolicy.toolName over its connection id and tool name, and calls
 * are matched back by that same name. Both execute overloads meet in executeBounded; the one
 * without a budget passes null.
 */
package com.norveren.gadgetwatch

import java.util.concurrent.CancellationException

internal class BoundAgentTools(
    private val tools: List<McpTool>,
    private val controller: AgentController,
    private val profile: AgentProfile
) : BudgetedAgentTools {
    override suspend fun definitions(): List<AgentToolDefinition> =
        tools.map { tool ->
            AgentToolDefinition(
                name = AgentPolicy.toolName(tool.connectionId, tool.name),
                description = tool.description,
                inputSchema = tool.inputSchema
            )
        }

    override suspend fun execute(call: AgentToolCall): AgentToolResult =
        executeBounded(call, null)

    override suspend fun execute(
        call: AgentToolCall,
        budget: AgentToolBudget
    ): AgentToolResult = executeBounded(call, budget)

    private suspend fun executeBounded(
        call: AgentToolCall,
        budget: AgentToolBudget?
    ): AgentToolResult {
        // An unknown name returns an error result instead of throwing. If two tools map to the
        // same name, the first in the list is used.
        val tool = tools.firstOrNull {
            AgentPolicy.toolName(it.connectionId, it.name) == call.name
        } ?: return AgentToolResult(call.id, call.name, "Tool is not enabled for this profile.", true)
        return try {
            AgentToolResult(call.id, call.name, controller.executeTool(profile, tool, call.arguments, budget = budget))
        } catch (unexpected: CancellationException) {
            throw unexpected
        } catch (error: Exception) {
            AgentToolResult(call.id, call.name, controller.safeMessage(error) + " No automatic retry.", true)
        }
    }
}
