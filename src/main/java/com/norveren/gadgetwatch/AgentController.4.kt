/*
 * Brokers an agent's tool calls to servers reached through the gateway, asking the user before any
 * call that has no stored grant. Each request puts a deferred in the pending map and shows an
 * approval card in the chat screen. It then suspends until decide completes that deferred, a
 * timeout passes or the budget stops waiting. The permission epoch is shared with revokeGrants, so
 * a revoke made during that wait cancels the call before it runs.
 */
package com.norveren.gadgetwatch

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

class AgentController(
    private val read: () -> Saved,
    private val write: suspend (transform: (Saved) -> Saved) -> Unit,
    private val update: ((Screen) -> Screen) -> Unit,
    private val watchChanged: () -> Unit,
    private val gateway: McpGateway,
) : AutoCloseable {
    /**
     * Keyed by a random UUID per approval request; each entry is removed in the finally block once
     * its wait ends, so later decisions for that id do nothing.
     */
    private val pending = mutableMapOf<String, CompletableDeferred<String>>()
    /**
     * Only grows; callers snapshot it and compare later to detect a revoke that happened while
     * they were suspended.
     */
    private var permissionEpoch = 0L

    // WHAT: Revokes every persisted tool grant and invalidates agent loops that may wait for approval.
    // HOW: Increment the permission epoch, clear grants in one write, then publish status.
    fun revokeGrants(): Job = work {
        permissionEpoch += 1
        write { saved -> saved.copy(agents = saved.agents.copy(grants = emptyList())) }
        status("Tool grants revoked. Future calls will ask again.")
    }

    // WHAT: Resolves a pending tool approval request.
    // WHY: Waiting agent loops and manual calls suspend on this completion.
    // HOW: Accept only the three user decisions and complete the pending deferred.
    fun decide(id: String, decision: String) {
        // An unknown id or any other decision string is ignored, and completing an already
        // completed deferred has no effect, so only the first decision counts.
        if (decision in setOf("once", "profile", "deny")) pending[id]?.complete(decision)
    }

    // WHAT: Builds the automatic tool set for one profile.
    // HOW: Delegate to [AgentPolicy]; return null when there are no usable tools.
    fun tools(snapshot: AgentState, profile: AgentProfile): AgentTools? = AgentPolicy.activeTools(snapshot, profile)
        .takeIf { it.isNotEmpty() }
        ?.let { AgentToolSet(it, this, profile) }

    // Runs one tool call once it is allowed, re-checking the permission epoch, the connection
    // revision and the server's tool definition first; output above 16 KiB is truncated.
    private suspend fun executeTool(
        profile: AgentProfile,
        selectedTool: McpTool,
        arguments: JsonObject,
        manual: Boolean,
        budget: AgentToolBudget? = null,
    ): String {
        AgentPolicy.validateArguments(selectedTool.inputSchema, arguments)
        val startedAt = permissionEpoch
        val (connection, revision) = currentConnection(selectedTool, profile)
        // The grant must match the current connection revision, so a changed revision makes an old
        // grant miss and the user is asked again.
        val grant = read().agents.grants.firstOrNull {
            it.profileId == profile.id &&
                it.connectionId == connection.id &&
                it.tool == selectedTool.name &&
                it.revision == revision
        }
        // A stored allow grant acts like a "profile" decision, but grant stays non-null, so no
        // duplicate grant is written later.
        val decision = if (grant?.decision == "allow") "profile" else {
            val id = UUID.randomUUID().toString()
            val approval = CompletableDeferred<String>()
            pending[id] = approval
            update {
                it.copy(chat = it.chat.copy(approval = ToolApproval(
                    id = id, profileId = profile.id, connectionId = connection.id,
                    target = profile.name, tool = selectedTool.name, title = selectedTool.title,
                    description = selectedTool.description, endpoint = connection.endpoint.hostPort(),
                    revision = revision, arguments = arguments, manual = manual,
                ), error = ""))
            }
            watchChanged()
            try {
                // The wait is 300,000 ms (five minutes), and a timeout counts as "deny".
                if (budget == null) withTimeoutOrNull(300_000) { approval.await() } ?: "deny"
                else budget.awaitApproval { approval.await() }
            } finally {
                pending.remove(id)
                // The card is cleared only if it still shows this request, so a newer approval
                // that replaced it stays visible.
                update { if (it.chat.approval?.id == id) it.copy(chat = it.chat.copy(approval = null)) else it }
                watchChanged()
            }
        }
        if (decision == "deny") throw ProviderFailure("The user declined this tool call.")

        if (permissionEpoch != startedAt) throw ProviderFailure("Tool permission was revoked. Ask again to review it.")

        if (currentConnection(selectedTool, profile).second != revision) {
            throw ProviderFailure("Connection changed while waiting. Ask again.")
        }
        val verified = gateway.discover(connection).also(::checkCatalog)
        // A tool that is missing from the fresh catalog gives null, which also fails this equality
        // check, so removed tools are treated like changed ones.
        if (verified.tools.firstOrNull { it.name == selectedTool.name } != selectedTool) {
            write { saved -> saved.copy(mcp = saved.mcp.copy(cache = saved.mcp.cache + (
                connection.id to CachedMcpCatalog(connection, verified)))) }
            throw ProviderFailure("The server changed this tool. Review it in Connections before calling it again.")
        }
        // The epoch is checked again inside the transform, so a revoke that lands just before this
        // write doesn't bring a grant back.
        if (decision == "profile" && grant == null) write { saved ->
            if (permissionEpoch != startedAt) saved else saved.copy(agents = saved.agents.copy(
                grants = saved.agents.grants + ToolGrant(
                    profileId = profile.id,
                    connectionId = connection.id,
                    tool = selectedTool.name,
                    revision = revision,
                    decision = "allow",
                    createdAt = System.currentTimeMillis(),
                ),
            ))
        }
        currentConnection(selectedTool, profile)
        if (permissionEpoch != startedAt) {
            throw ProviderFailure("Tool permission was revoked. Ask again to review it.")
        }
        return gateway.call(connection, selectedTool.name, arguments)
            .let {
                // Truncating to 16,352 bytes leaves room for the 24-byte marker, so truncated
                // output totals 16,376 bytes, under the 16,384 limit.
                val maximum = 16_352
                if (it.toByteArray().size > 16_384) "${Providers.truncateUtf8(it, maximum)}\n[Tool output truncated]"
                else it
            }
    }
}
