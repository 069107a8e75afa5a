/*
 * Picks an overall time limit from whether agent tools are supplied or enabled, then runs one
 * answer attempt inside that guard.
 */
package com.norveren.gadgetwatch

import com.norveren.publicdata.OutdoorReading

internal suspend fun Providers.answerOperation(
    agentTools: AgentTools?,
    settings: Config,
    messages: List<Pair<String, String>>,
    onProgress: (suspend (String) -> Unit)?,
    onOutside: (suspend (List<OutdoorReading>) -> Unit)?,
    budget: AgentToolBudget?,
): Reply {
    // Tool use gets a longer overall budget than a plain reply.
    val limit = when {
        // Supplied agent tools win over settings: the limit is 1,000,000 even when settings
        // disable tools.
        agentTools != null -> 1_000_000L
        settings.tools.enabled -> 90_000L
        else -> 60_000L
    }
    return Providers.guarded("Answer request", limit) {
        AnswerOperation(messages, settings, agentTools, this, onProgress ?: {}, onOutside ?: {}, budget ?: AgentToolBudget()).run()
    }
}
