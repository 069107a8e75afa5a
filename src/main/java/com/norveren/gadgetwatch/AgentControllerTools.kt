/*
 * Exposes a profile's enabled MCP tools to an agent and runs its calls through the controller.
 * Definitions and lookup share the name built by AgentPolicy.toolName, so a call resolves only if
 * its name matches that name. Both execute overloads go through executeBounded, and the unbudgeted
 * one passes null. Failures return error results instead of throwing, but cancellation is
 * rethrown.
 */
package com.norveren.gadgetwatch

import java.util.concurrent.CancellationException

class AgentControllerTools(
    private val tools: List<McpTool>,
    private val controller: AgentController,
    private val profile: AgentProfile,
) : BudgetedAgentTools {
    override suspend fun definitions(): List<AgentToolDefinition> =
        tools.map {
            AgentToolDefinition(
                AgentPolicy.toolName(it.connectionId, it.name),
                it.description,
                it.inputSchema,
            )
        }

    override suspend fun execute(call: AgentToolCall): AgentToolResult =
        executeBounded(call, null)

    override suspend fun execute(
        call: AgentToolCall,
        budget: AgentToolBudget,
    ): AgentToolResult = executeBounded(call, budget)

    private suspend fun executeBounded(
        call: AgentToolCall,
        budget: AgentToolBudget?,
    ): AgentToolResult {
        // If two tools produce the same name, the first in the list wins.
        val tool = tools.firstOrNull {
            AgentPolicy.toolName(it.connectionId, it.name) == call.name
        } ?: return AgentToolResult(
            call.id,
            call.name,
            "Tool is not enabled for this profile.",
            true,
        )
        return try {
            AgentToolResult(
                call.id,
                call.name,
                controller.executeTool(
                    profile,
                    tool,
                    call.arguments,
                    budget = budget,
                ),
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancellation stops the caller and is not turned into an error
            // result.
            throw error
        } catch (error: Exception) {
            // The message comes from safeMessage, and the result is marked as an error.
            AgentToolResult(
                call.id,
                call.name,
                "${controller.safeMessage(error)} No automatic retry.",
                true,
            )
        }
    }
}
