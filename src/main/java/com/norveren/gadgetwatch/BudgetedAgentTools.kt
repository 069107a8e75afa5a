/*
 * Extends AgentTools with a suspending execute that also takes an AgentToolBudget.
 */
package com.norveren.gadgetwatch

interface BudgetedAgentTools : AgentTools {
    suspend fun execute(
        call: AgentToolCall,
        budget: AgentToolBudget,
    ): AgentToolResult
}
