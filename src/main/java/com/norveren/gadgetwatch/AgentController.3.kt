/*
 * Connects the app to agent servers: it signs in with OAuth, tests a server to fetch its catalog
 * of tools, and switches single tools on or off. Every step reads the saved state through read and
 * changes it by passing a transform to write; screen-only data goes through update. The slow
 * network calls run before the write. The write then checks that the connection still equals the
 * copy read earlier, so an edit made in the meantime stops the step instead of being overwritten.
 */
package com.norveren.gadgetwatch

import android.content.Intent
import java.util.UUID
import kotlinx.coroutines.Job
import net.openid.appauth.AuthorizationService

class AgentController(
  internal val read: () -> Saved,
  internal val write: suspend ((Saved) -> Saved) -> Unit,
  private val update: ((Screen) -> Screen) -> Unit,
  private val oauth: McpOAuth?,
  private val authorization: AuthorizationService?,
  private val gateway: McpGateway,
) : AutoCloseable {
  /**
   * Throws if the id is missing or is not an OAuth connection. It discovers the server's metadata
   * and builds the sign-in request for the fixed redirect.
   */
  suspend fun oauthIntent(id: String, clientId: String): Intent {
    val requester = oauth ?: throw ProviderFailure("OAuth is unavailable in this runtime.")
    val connection = read().agents.connections
      .first { it.id == id && it.auth == "oauth" }
    val metadata = requester.discover(connection)
    val redirect = "com.example.gadgetwatch.oauth:/oauth2redirect"
    // A blank client id, such as "  ", trims to empty, so a new client is registered instead.
    val id_client = clientId.trim().ifBlank { requester.register(metadata, redirect) }
    val request = requester.authorizationRequest(id, metadata, id_client, redirect)
    return requireNotNull(authorization).getAuthorizationRequestIntent(request)
  }

  fun completeOAuth(id: String, intent: Intent) = work {
    val connection = read().agents.connections
      .firstOrNull { it.id == id && it.auth == "oauth" }
      ?: throw ProviderFailure("This OAuth connection was removed or changed.")
    requireNotNull(oauth).complete(id, intent, requireNotNull(authorization))
    // Stores a fresh random value under "mcp:<id>" and clears every grant for this connection.
    write { saved ->
      if (saved.agents.connections.firstOrNull { it.id == id } != connection) {
        throw ProviderFailure("Connection changed during sign-in. Sign in again.")
      }
      saved.copy(keys = saved.keys + ("mcp:$id" to UUID.randomUUID().toString()),
        agents = saved.agents.copy(
          grants = saved.agents.grants.filterNot { it.connectionId == id },
        ))
    }
    status("Signed in. Test the connection to review its tools.")
  }

  fun discover(id: String) = work {
    val connection = read().agents.connections.first { it.id == id }
    val catalog = gateway.discover(connection)
    checkCatalog(catalog)
    // The connection's previous tools are replaced by the new catalog's tools, not merged with
    // them.
    write { saved ->
      if (saved.agents.connections.firstOrNull { it.id == id } != connection) {
        throw ProviderFailure("Connection changed. Test again.")
      }
      saved.copy(agents = saved.agents.copy(
        tools = saved.agents.tools.filterNot { it.connectionId == id } + catalog.tools))
    }
    // The catalog is kept on screen under the connection id, and a later test of the same id
    // replaces it.
    update {
      it.copy(connectionCatalogs = it.connectionCatalogs + (id to catalog))
    }
    status(
      "Connected: ${catalog.tools.size} tools, ${catalog.resources.size} resources, " +
        "${catalog.prompts.size} prompts. New tools are off.",
    )
  }

  // Rejects catalogs with too many tools or too many bytes of descriptions and schemas.
  private fun checkCatalog(catalog: McpCatalog) {
    val too_large = ProviderFailure(
      "This server exposes too many tools for the phone. Use a smaller server selection or a host profile.",
    )
    // More than 128 tools fails at once, before any sizes are summed.
    if (catalog.tools.size > 128) throw too_large
    var bytes = 0
    // Counts the UTF-8 bytes of each description plus its schema text. For example, 100 tools at 6
    // KB each make 600 KB, which is over the 524,288-byte limit.
    catalog.tools.forEach { tool ->
      bytes += tool.description.toByteArray().size + tool.inputSchema.toString().toByteArray().size
    }
    if (bytes > 512 * 1024) throw too_large
  }

  /**
   * Enabling adds the name only once and leaves grants as they are. Disabling removes the name and
   * revokes that tool's grants on this connection.
   */
  fun enableTool(connectionId: String, name: String, enabled: Boolean) = work {
    write { saved ->
      saved.copy(agents = saved.agents.copy(
        connections = saved.agents.connections.map { connection ->
          if (connection.id == connectionId) connection.copy(enabledTools = if (enabled) {
            (connection.enabledTools + name).distinct()
          } else {
            connection.enabledTools - name
          }) else connection
        },
        grants = if (enabled) saved.agents.grants else saved.agents.grants.filterNot {
          it.connectionId == connectionId && it.tool == name
        },
      ))
    }
    status(if (enabled) "Tool enabled. Calls still ask for permission." else "Tool disabled and its grants revoked.")
  }
}
