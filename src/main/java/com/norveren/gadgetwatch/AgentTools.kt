/*
 * Lets an agent list the tools it offers, then run one call to get an AgentToolResult.
 */
package com.norveren.gadgetwatch

interface AgentTools {
    suspend fun definitions(): List<AgentToolDefinition>
    suspend fun execute(call: AgentToolCall): AgentToolResult
}
