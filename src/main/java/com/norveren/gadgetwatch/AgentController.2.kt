/*
 * Manages agent connections: it downloads skill bundles from a URL, and it saves or removes MCP
 * connections in the stored state. Each change checks the URL with hostClient, then applies a
 * state transform through write. That transform also keeps the "mcp:<id>" key, the tools and the
 * grants in line with the connection. OAuth sessions are disconnected before state changes
 * whenever the connection's endpoint or auth details change.
 */
package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeout

class AgentController(
    private val http: HttpClient,
    internal val read: () -> Saved,
    internal val write: suspend ((Saved) -> Saved) -> Unit,
    private val oauth: McpOAuth?,
    internal val hostClient: HostClient,
) : AutoCloseable {
        suspend fun downloadSkill(url: String): List<SkillBundle> {
            hostClient.validate(url)
            // The derived client does not follow redirects and does not throw on non-success
            // status. It is closed in finally, even when the 25-second timeout fires.
            val response = http.config {
                followRedirects = false
                expectSuccess = false
            }
            return try { withTimeout(25_000L) { fetchSkillBundles(response, url, this@AgentController) } }
            finally { response.close() }
        }

        fun saveConnection(
            connection: McpConnection,
            secret: String = "",
            removeSecret: Boolean = false,
        ): Job = work {
            hostClient.validate(connection.url)
            require(connection.name.isNotBlank() && connection.name.length <= 80)
            require(connection.transport in setOf("http", "sse") && connection.auth in setOf("none", "bearer", "headers", "oauth"))
            val existing = read().agents.connections.firstOrNull { it.id == connection.id }
            // authChanged compares against a read() taken outside write, while reset is recomputed
            // inside write from the state passed in.
            val authChanged = existing != null && (existing.url != connection.url
                || existing.auth != connection.auth || existing.transport != connection.transport)
            if (authChanged) oauth?.disconnect(connection.id)
            write { state ->
                val key = "mcp:${connection.id}"
                val old = state.agents.connections.firstOrNull { it.id == connection.id }
                // A changed endpoint or changed credentials drops the discovered tools and their grants.
                val reset = old != null && (
                    old.url != connection.url || old.auth != connection.auth
                        || old.transport != connection.transport
                ) || secret.isNotBlank() || removeSecret;
                // Branch order matters: removeSecret wins over a new secret, so removeSecret=true
                // with secret "x" drops the key.
                val nextKeys = when {
                    removeSecret -> state.keys - key
                    secret.isNotBlank() -> state.keys + (key to secret)
                    authChanged -> state.keys - key
                    else -> state.keys
                }
                val nextConnections =
                    (state.agents.connections.filter { it.id != connection.id } + connection)
                require(nextConnections.size <= 20)
                state.copy(keys = nextKeys, agents = state.agents.copy(
                    connections = nextConnections,
                    tools = if (reset) state.agents.tools.filterNot { it.connectionId == connection.id } else state.agents.tools,
                    grants = if (reset) state.agents.grants.filterNot { it.connectionId == connection.id } else state.agents.grants))
            }
            status("Connection saved. Test it to review available tools.")
        }

        fun removeConnection(id: String): Job = work {
            oauth?.disconnect(id)
            // The id is also stripped from every profile's connections list.
            write { state -> state.copy(keys = state.keys - "mcp:$id", agents = state.agents.copy(
                profiles = state.agents.profiles.map { it.copy(connections = it.connections - id) },
                connections = state.agents.connections.filterNot { it.id == id },
                tools = state.agents.tools.filterNot { it.connectionId == id },
                grants = state.agents.grants.filterNot { it.connectionId == id })) }
            status("Connection and its grants removed.")
        }

}
