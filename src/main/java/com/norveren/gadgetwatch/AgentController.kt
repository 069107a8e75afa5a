/*
 * Runs each profile or skill action as a coroutine that raises the screen's pending flag, applies
 * a pure transform to the saved state through write, and reports the outcome as status text. State
 * is always read fresh through read, and changes are made by copying the Saved snapshot. MCP
 * requests get their bearer token per connection, from the OAuth client when a Context was
 * supplied and from stored keys otherwise. loaded() must be called once saved state is available,
 * because it uses the notification settings to set up background delivery.
 */
package com.norveren.gadgetwatch

import android.content.Context
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import net.openid.appauth.AuthorizationService
import kotlinx.coroutines.withTimeout
import android.content.Intent
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import org.unifiedpush.android.connector.UnifiedPush
import org.unifiedpush.android.connector.data.PushEndpoint
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

// Coordinates agent state, background work, OAuth-backed gateway access and profile or skill actions.
class AgentController(
    private val scope: CoroutineScope,
    private val http: HttpClient,
    saved: () -> Saved,
    change: suspend ((Saved) -> Saved) -> Unit,
    private val update: (((Screen) -> Screen) -> Unit),
    publishCurrent: () -> Unit = {},
    appContext: Context? = null
) : AutoCloseable {
    internal val read = saved
    internal val write = change
    private val watchChanged = publishCurrent
    private val context = appContext
    // Poll and background flags are only consulted from loaded(), so polling starts there only if
    // the foreground flag was already set.
    /**
     * Holds the single polling job, which startPolling reuses while active and
     * setBackgroundNotifications cancels when disabling.
     */
    private var poll: Job? = null
    private var backgroundLoaded = false
    private var backgroundForeground = false
    /**
     * Only grows; callers snapshot it and compare later to detect a revoke that happened while
     * they were suspended.
     */
/**
 * grantTool compares this counter with the epoch captured when the approval prompt appeared, and
 * any mismatch rejects the grant.
 */
    private var permissionEpoch = 0L
    private val backgroundContext = context?.applicationContext
    // Allows one reconciliation at a time, so two runs cannot interleave their writes to the same
    // host entries.
    internal val backgroundGate = Mutex()
    private val oauth = context?.let { McpOAuth(http, ProtectedOAuthStore(it)) }
    // Built only when a Context exists, which is also the only case where oauth exists, so
    // requireNotNull(oauth) cannot fail here.
    private val authorization: AuthorizationService? = context?.let { requireNotNull(oauth).authorizationService(it) }
    // Resolves the bearer token for an MCP connection: OAuth connections ask the OAuth client, others use the stored key.
    private val gateway = McpGateway(http, { id ->
        val connection = read().agents.connections.firstOrNull { it.id == id }
        if (connection?.auth == "oauth") {
            // Without a Context, OAuth connections fail with a ProviderFailure, whose message
            // safeMessage shows to the user unchanged.
            oauth?.bearer(id, requireNotNull(authorization)) ?: throw ProviderFailure("OAuth is unavailable in this runtime.")
        } else {
            // Unknown ids and non-OAuth connections both fall back to the "mcp:<id>" key, giving
            // null when no key is stored.
            read().keys["mcp:$id"]
        }
    })
    /**
     * Keyed by a random UUID per approval request; each entry is removed in the finally block once
     * its wait ends, so later decisions for that id do nothing.
     */
    private val pending = mutableMapOf<String, CompletableDeferred<String>>()
    internal val hostClient = HostClient(http)
/**
 * Text sent with the next phone question; only this class sets it, and every change is mirrored
 * into Screen.attachment.
 */
    var attachment = ""
        internal set

    // Marks state as loaded, then schedules background delivery according to whether notifications
    // are enabled.
    fun loaded() { backgroundLoaded = true
        if (backgroundContext != null) BackgroundDelivery.schedule(backgroundContext, read().agents.notifications.enabled)
        // A failed push registration only sets a status, and the wake still runs; when
        // notifications are disabled but registrations remain, a single wake is sent instead.
        if (read().agents.notifications.enabled) { try { registerBackgroundDistributor() } catch (error: Exception) { status("Push registration unavailable; periodic reconciliation remains available.") }; backgroundWake() } else if (read().agents.notifications.registered.isNotEmpty()) backgroundContext?.let(BackgroundDelivery::wake)
        if (backgroundForeground && read().agents.notifications.enabled) startPolling() }

    // The CancellationException catch must stay before the Exception catch, because cancellation
    // is an Exception and would otherwise be turned into a status and swallowed.
    private fun work(block: suspend () -> Unit) = scope.launch { update { it.copy(agentBusy = true) }
        try { block() } catch (error: CancellationException) { update { it.copy(agentBusy = false) }; throw error } catch (error: Exception) { update { it.copy(agentStatus = safeMessage(error)) } } catch (error: Throwable) { update { it.copy(agentBusy = false) }; throw error }
        // Ordinary failures reach this line after setting their status, so pending is cleared on
        // every path.
        update { it.copy(agentBusy = false) } }

    // Only the app's own failure types expose their message; any other error, including require or
    // check failures, gets the generic text.
    internal fun safeMessage(error: Exception) = when (error) {
        is ProviderFailure, is McpException, is McpOAuthException, is SkillImportException -> error.message ?: "Connection failed."
        else -> "This action failed. Check the connection and try again."
    }

    internal fun status(message: String) { update { it.copy(agentStatus = message) }; watchChanged() }

    fun select(id: String) = work {
        require(read().agents.profiles.any { it.id == id })
        write { it.copy(agents = it.agents.copy(selected = id)) }; status("Profile selected.")
    }

    fun saveProfile(profile: AgentProfile) = work {
        validateProfile(profile, read().agents)
        write {
            val current = it.agents
            val previous = current.profiles.firstOrNull { saved -> saved.id == profile.id }
            // An existing id is replaced where it stands, keeping list order, and a new id is
            // appended.
            val profiles = if (previous == null) current.profiles + profile else current.profiles.map { saved -> if (saved.id == profile.id) profile else saved }
            val active = if (current.selected == previous?.id && previous?.id != profile.id) profile.id else current.selected
            it.copy(agents = current.copy(profiles = profiles, selected = active))
        }
        status("Profile saved.")
    }

    // The checks of saveProfileBody: name, mode and id, then the limits on the resulting list.
    private fun validateProfile(profile: AgentProfile, agents: AgentState) {
        require(profile.name.isNotBlank() && profile.name.length <= 60 && profile.mode in setOf("phone", "host"))
        require(profile.id.isNotBlank() && profile.id.toByteArray().size <= 128 && '\u0000' !in profile.id)
        val profiles = agents.profiles.filterNot { it.id == profile.id } + profile
        require(profiles.size <= 20 && profiles.count { it.pinned } <= 5)
    }

    fun deleteProfile(id: String) = work {
        val current = read().agents
        check(id != AgentProfile().id && id != current.selected)
        // At least two non-default profiles must exist; with the default plus two others a delete
        // is allowed, but with the default plus one it is refused.
        check(current.profiles.count { it.id != AgentProfile().id } > 1)
        check(current.profiles.any { it.id == id })
        DeleteProfileAction(id, this)()
    }

    // Not wrapped in work, so parse errors reach the caller instead of the status line.
    suspend fun previewSkill(bytes: ByteArray, source: String): List<SkillBundle> = withContext(Dispatchers.Default) {
        previewSkillBody(bytes, source)
    }

    fun installSkills(bundles: List<SkillBundle>, instructionsOnly: Boolean = false) = work {
        InstallSkillsAction(bundles, instructionsOnly, this)()
    }

    fun removeSkill(id: String) = work {
        write { saved ->
            val current = saved.agents
            val skills = current.skills.filterNot { it.id == id }
            // Also strips the id from every profile so that no profile still refers to the removed
            // skill.
            val profiles = current.profiles.map { profile -> profile.copy(skills = profile.skills - id) }
            saved.copy(agents = current.copy(profiles = profiles, skills = skills))
        }
        status("Skill removed.")
    }

/*
 * Manages agent connections: it downloads skill bundles from a URL, and it saves or removes MCP
 * connections in the stored state. Each change checks the URL with hostClient, then applies a
 * state transform through write. That transform also keeps the "mcp:<id>" key, the tools and the
 * grants in line with the connection. OAuth sessions are disconnected before state changes
 * whenever the connection's endpoint or auth details change.
 */
        suspend fun downloadSkill(url: String): List<SkillBundle> {
            hostClient.validate(url)
            // The derived client does not follow redirects and does not throw on non-success
            // status. It is closed in finally, even when the 25-second timeout fires.
            val client = http.config {
                followRedirects = false
                expectSuccess = false
            }
            return try { withTimeout(25_000L) { DownloadSkillAction(client, url, this@AgentController)(this) } }
            finally { client.close() }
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


/*
 * Connects the app to agent servers: it signs in with OAuth, tests a server to fetch its catalog
 * of tools, and switches single tools on or off. Every step reads the saved state through read and
 * changes it by passing a transform to write; screen-only data goes through update. The slow
 * network calls run before the write. The write then checks that the connection still equals the
 * copy read earlier, so an edit made in the meantime stops the step instead of being overwritten.
 */
  /**
   * Throws if the id is missing or is not an OAuth connection. It discovers the server's metadata
   * and builds the sign-in request for the fixed redirect.
   */
  suspend fun oauthIntent(id: String, clientId: String): Intent {
    val requester = oauth ?: throw ProviderFailure("OAuth is unavailable in this runtime.")
    val connection = read().agents.connections
      .first { it.id == id && it.auth == "oauth" }
    val metadata = requester.discover(connection)
    val redirect = McpOAuth.REDIRECT_URI
    // A blank client id, such as "  ", trims to empty, so a new client is registered instead.
    val resolvedClientId = clientId.trim().ifBlank { requester.register(metadata, redirect) }
    val request = requester.authorizationRequest(id, metadata, resolvedClientId, redirect)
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
    val tooLarge = ProviderFailure(
      "This server exposes too many tools for the phone. Use a smaller server selection or a host profile.",
    )
    // More than 128 tools fails at once, before any sizes are summed.
    if (catalog.tools.size > 128) throw tooLarge
    var bytes = 0
    // Counts the UTF-8 bytes of each description plus its schema text. For example, 100 tools at 6
    // KB each make 600 KB, which is over the 524,288-byte limit.
    catalog.tools.forEach { tool ->
      bytes += tool.description.toByteArray().size + tool.inputSchema.toString().toByteArray().size
    }
    if (bytes > 512 * 1024) throw tooLarge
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

/*
 * Brokers an agent's tool calls to servers reached through the gateway, asking the user before any
 * call that has no stored grant. Each request puts a deferred in the pending map and shows an
 * approval card in the chat screen. It then suspends until decide completes that deferred, a
 * timeout passes or the budget stops waiting. The permission epoch is shared with revokeGrants, so
 * a revoke made during that wait cancels the call before it runs.
 */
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
        ?.let { AgentControllerTools(it, this, profile) }

    // Runs one tool call once it is allowed, re-checking the permission epoch, the connection
    // revision and the server's tool definition first; output above 16 KiB is truncated.
    internal suspend fun executeTool(
        profile: AgentProfile,
        selectedTool: McpTool,
        arguments: JsonObject,
        manual: Boolean = false,
        budget: AgentToolBudget? = null,
    ): String {
        AgentPolicy.validateArguments(selectedTool.inputSchema, arguments)
        val startedAt = permissionEpoch
        val (connection, revision) = currentConnection(this, selectedTool, profile)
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
                approvalScreen(id, profile, connection, selectedTool, arguments, revision, manual, it)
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
                update { clearApproval(id, it) }
                watchChanged()
            }
        }
        if (decision == "deny") throw ProviderFailure("The user declined this tool call.")

        if (permissionEpoch != startedAt) throw ProviderFailure("Tool permission was revoked. Ask again to review it.")

        if (currentConnection(this, selectedTool, profile).second != revision) {
            throw ProviderFailure("Connection changed while waiting. Ask again.")
        }
        val verified = gateway.discover(connection).also(::checkCatalog)
        // A tool that is missing from the fresh catalog gives null, which also fails this equality
        // check, so removed tools are treated like changed ones.
        if (verified.tools.firstOrNull { it.name == selectedTool.name } != selectedTool) {
            write { saved -> swapConnectionTools(verified, connection, selectedTool, saved) }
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
                ),
            ))
        }
        currentConnection(this, selectedTool, profile)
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

/*
 * Runs agent actions for the phone app: manual MCP tool calls, attaching resources and prompts as
 * context, and pairing or forgetting host computers. Saved state is read through read and changed
 * through the suspend write callback, while update rewrites the visible Screen. The attachment
 * text is kept here and copied into the Screen every time it changes. Tool runs are checked
 * against freshly read saved state, and grants carry a permissionEpoch check so that an approval
 * taken before a revocation is refused.
 */
// Re-resolves the profile and tool from saved state so a stale selection cannot run.
private fun currentConnection(
    controller: AgentController,
    tool: McpTool,
    profile: AgentProfile,
): Pair<McpConnection, String> {
    // Reads state again instead of trusting the passed profile, so a profile deleted since
    // selection throws.
    val saved = controller.read().agents
    val current = saved.profiles.firstOrNull { it.id == profile.id }
        ?: throw ProviderFailure("Profile was removed.")
    // Membership uses equality, so a tool whose schema changed no longer matches its cached copy.
    if (tool !in AgentPolicy.activeTools(saved, current)) {
        throw ProviderFailure("Tool selection or schema changed. Review this profile.")
    }
    // first throws if the tool's connection is no longer saved.
    val connection = saved.connections.first { it.id == tool.connectionId }
    // The revision mixes in the key stored under "mcp:<connection id>", so changing that key
    // changes the revision.
    val revision = AgentPolicy.revision(connection, tool, controller.read().keys["mcp:${connection.id}"])
    return connection to revision
}

private fun approvalScreen(
    id: String,
    profile: AgentProfile,
    connection: McpConnection,
    tool: McpTool,
    args: JsonObject,
    revision: String,
    manual: Boolean,
    screen: Screen,
) = screen.copy(toolApproval = ToolApproval(id, profile.id, connection.id, connection.name, tool.name, args, revision, manual))

/**
 * Clears only when the shown approval has this id, so a newer prompt stays up.
 */
private fun clearApproval(id: String, screen: Screen) =
    if (screen.toolApproval?.id == id) screen.copy(toolApproval = null) else screen

// Replaces the connection's cached tools and drops the grant for the tool whose schema changed.
private fun swapConnectionTools(
    catalog: McpCatalog,
    connection: McpConnection,
    tool: McpTool,
    saved: Saved,
): Saved =
    saved.agents.let { state ->
        saved.copy(
            agents = state.copy(
                tools = saved.agents.tools.filterNot { it.connectionId == connection.id } + catalog.tools,
                grants = saved.agents.grants.filterNot { it.connectionId == connection.id && it.tool == tool.name },
            ),
        )
    }

// Fails if permissions were revoked after the approval prompt was shown.
private fun grantTool(
    controller: AgentController,
    epoch: Long,
    profile: AgentProfile,
    connection: McpConnection,
    tool: McpTool,
    revision: String,
    saved: Saved,
): Saved {
    // Checked inside the write transform, so it sees the epoch current at save time rather than at
    // prompt time.
    if (controller.permissionEpoch != epoch) {
        throw ProviderFailure("Tool permission was revoked. Ask again to review it.")
    }
    val state = saved.agents
    // Appends an "allow" grant bound to this revision; existing grants for the same tool are not
    // removed here.
    return saved.copy(
        agents = state.copy(
            grants = state.grants + ToolGrant(profile.id, connection.id, tool.name, revision, "allow"),
        ),
    )
}

    fun manualTool(
    tool: McpTool,
    args: JsonObject,
): Job = work {
    val profile = read().agents.profile()
    // manual = true marks the run as user-started.
    val result = executeTool(profile, tool, args, manual = true)
    // Replaces any earlier attachment instead of adding to it.
    attachment = "Tool result from ${tool.name}:\n$result"
    update { it.copy(agentAttachment = attachment) }
    status("Result attached to your next phone question.")
}

fun attachResource(
    connectionId: String,
    uri: String,
): Job = work {
    // Only an enabled connection matches; a disabled or unknown id makes first throw.
    val connection = read().agents.connections.first { it.id == connectionId && it.enabled }
    val text = gateway.readResource(connection, uri)
    // Caps the resource text at 16 * 1024 = 16384 UTF-8 bytes before attaching.
    attachment = "Resource from ${connection.name}:\n${Providers.truncateUtf8(text, 16 * 1024)}"
    update { it.copy(agentAttachment = attachment) }
    status("Resource attached to your next phone question.")
}

fun attachPrompt(
    connectionId: String,
    name: String,
    args: Map<String, String>,
): Job = work {
    val connection = read().agents.connections.first { it.id == connectionId && it.enabled }
    val text = gateway.getPrompt(connection, name, args)
    attachment = "Prompt from ${connection.name}:\n${Providers.truncateUtf8(text, 16 * 1024)}"
    update { it.copy(agentAttachment = attachment) }
    status("Prompt attached to your next phone question.")
}

fun clearAttachment() {
    attachment = ""
    update { it.copy(agentAttachment = "") }
}

fun pairHost(
    name: String,
    url: String,
    code: String,
): Job = work {
    pairHostBody(name, url, code)
}

fun forgetHost(id: String): Job = work {
    // Also drops this host's profiles and tasks in the same write.
    write {
        it.copy(
            keys = it.keys - "host:$id",
            agents = it.agents.copy(
                hosts = it.agents.hosts.filterNot { host -> host.id == id },
                hostProfiles = it.agents.hostProfiles - id,
                tasks = it.agents.tasks.filterNot { task -> task.hostId == id },
            ),
        )
    }
    // Forgetting is local only; the host's token stays valid until revoked there.
    status("Computer forgotten on this phone. Revoke this device on the host to invalidate its token.")
}

/*
 * Keeps agent task lists and background-notification settings in step with connected hosts,
 * reading and rewriting saved state only through the injected read and write functions. A task
 * refresh asks every host that has a stored key for its tasks and merges the results into saved
 * state. Toggling notifications saves the flag, then updates scheduling, push registration and the
 * polling loop. Both paths hold backgroundGate, so a refresh and a toggle never interleave.
 * Polling calls reconcileBackground every 15 seconds, and only while running in the foreground.
 */
/**
 * write takes a transform from the old Saved to the new one; a null backgroundContext skips every
 * platform call (scheduling, UnifiedPush, distributor lookup).
 */
    /** Polls only while in the foreground with background notifications enabled. */
    internal fun startPolling() {
        if (!backgroundForeground || !read().agents.notifications.enabled) return
        if (poll?.isActive == true) return
        poll = scope.launch {
            while (isActive) {
                // Hosts are re-read on each pass, so with none configured the loop just waits and
                // checks again.
                if (read().agents.hosts.isNotEmpty()) {
                    try {
                        reconcileBackground(false)
                    } catch (error: CancellationException) {
                        // Cancellation must propagate so that cancelling poll ends the loop
                        // instead of being swallowed as a failed check.
                        throw error
                    } catch (_: Exception) {
                        // Keep polling after a failed check.
                    }
                }
                delay(15_000)
            }
        }
    }

    fun refreshTasks(): Job = work {
        refreshTasksNow()
        status("Tasks refreshed.")
    }

    internal suspend fun refreshTasksNow() {
        backgroundGate.withLock {
            read().agents.hosts.forEach { host ->
                val hostKey = read().keys["host:${host.id}"] ?: return@forEach
                // Hosts without a "host:<id>" key were skipped just above.
                val list = hostClient.tasks(
                    hostClient.request(host, hostKey, "/v1/tasks"),
                    host.id
                )
                // Replaces only this host's tasks, then keeps the newest 100 by updatedAt; for
                // example, 80 tasks from other hosts plus 30 new ones give 110, and the 10 oldest
                // are dropped.
                write { saved ->
                    saved.copy(
                        agents = saved.agents.copy(
                            tasks = (saved.agents.tasks
                                .filterNot { task ->
                                    task.hostId == host.id
                                } + list)
                                .sortedByDescending { task -> task.updatedAt }
                                .take(100)
                        )
                    )
                }
            }
            // Runs once, after every host has been merged.
            watchChanged.invoke()
        }
    }

    /** Stores the preference before attempting to register the distributor. */
    fun setBackgroundNotifications(enabled: Boolean): Job = work {
        backgroundGate.withLock {
            write { saved ->
                saved.copy(agents = saved.agents.copy(notifications = saved.agents.notifications.copy(enabled = enabled)))
            }
            backgroundContext?.let { context ->
                BackgroundDelivery.schedule(context, enabled)
                if (!enabled) {
                    UnifiedPush.unregister(context)
                } else if (read().agents.notifications.distributor.isNotBlank()) {
                    registerBackgroundDistributor()
                }
            }
            // startPolling re-reads the enabled flag, which the write above has already stored.
            if (!enabled) {
                poll?.cancel()
                poll = null
            } else startPolling()
            backgroundContext?.let(BackgroundDelivery::wake)
            status(
                if (enabled) {
                    "Background notifications enabled. Android may delay delivery."
                } else {
                    "Background notifications off. Host jobs continue."
                },
            )
        }
    }

    /**
     * Returns an empty list when no context was supplied.
     */
    fun backgroundDistributors(): List<String> =
        backgroundContext?.let(UnifiedPush::getDistributors) ?: emptyList()

/*
 * Persists Agent Command Web Push settings (distributor, VAPID key, muted profiles, quiet hours,
 * endpoint URL and keys) into Saved through the write callback, and wakes BackgroundDelivery after
 * changes so it sees the new state. Selecting a distributor clears the stored endpoint and starts
 * UnifiedPush registration; the endpoint is filled in later by backgroundEndpoint or cleared again
 * by backgroundRegistrationLost. These paths take one mutex, so each read-validate-write sequence
 * finishes before another starts. Foreground changes start or cancel the poll job.
 */
// Background distributor selection, notification policy, background endpoint
// and registration-loss handling all run under the background gate mutex.

    /**
     * Unregisters the previous registration before saving the new distributor with blank endpoint
     * fields, so a stale URL or keys from the old distributor are never kept.
     */
    fun selectBackgroundDistributor(packageName: String, vapidPublicKey: String): Job = work {
        backgroundGate.withLock {
            val context = requireNotNull(backgroundContext)
            require(packageName in (UnifiedPush.getDistributors(context)))
            // An empty key is allowed: registerBackgroundDistributor turns a blank vapid into null
            // and registers without one.
            require(vapidPublicKey.isEmpty() || Regex("[A-Za-z0-9_-]{87}").matches(vapidPublicKey))
            UnifiedPush.unregister(context)
            write { saved -> saved.copy(agents = saved.agents.copy(notifications = saved.agents.notifications.copy(
            distributor = packageName,
            vapid = vapidPublicKey,
            endpoint = "",
            publicKey = "",
            auth = "",
        ))) }
            // Reads after the write, so it sees the enabled flag as just persisted; when disabled,
            // the distributor is stored but nothing is registered.
            if (read().agents.notifications.enabled) registerBackgroundDistributor()
            BackgroundDelivery.wake(context)
            status("Distributor selected. Waiting for registration.")
        }
    }

    fun setBackgroundNotificationPolicy(
        mutedProfiles: Set<String>,
        quietStartMinute: Int = -1,
        quietEndMinute: Int = -1,
    ): Job = work {
        backgroundGate.withLock {
            val validProfile = Regex("[A-Za-z0-9_-]{1,32}")
            // At most 64 profiles, each 1 to 32 letters, digits, underscores or dashes; duplicates
            // cannot occur because the input is a Set.
            require(mutedProfiles.size <= 64 && mutedProfiles.all { validProfile.matches(it) }) {
                "Invalid muted Agent Command profile."
            }
            // Minutes of the day run from 0 to 1439, and -1 disables a bound. Both bounds must be
            // disabled or both set, so (-1, 300) fails while (1320, 420) passes, since start may
            // be later than end.
            require((quietStartMinute in -1..1439) && (quietEndMinute in -1..1439) && ((quietStartMinute < 0) == (quietEndMinute < 0))) {
                "Invalid quiet-hours policy."
            }
            write { saved ->
            val agents = saved.agents
            val notifications = agents.notifications
            saved.copy(agents = agents.copy(notifications = notifications.copy(
                mutedProfiles = mutedProfiles,
                quietStartMinute = quietStartMinute,
                quietEndMinute = quietEndMinute,
            )))
        }
            backgroundContext?.let { BackgroundDelivery.wake(it) }
            status("Agent Command policy saved.")
        }
    }

    private fun registerBackgroundDistributor() {
        val backgroundContext = backgroundContext ?: return
        val notifications = read().agents.notifications
        // Returns without registering if the saved distributor is no longer among the installed
        // distributors.
        if (!UnifiedPush.getDistributors(backgroundContext).contains(notifications.distributor)) return
        UnifiedPush.saveDistributor(backgroundContext, notifications.distributor)
        UnifiedPush.register(
            context = backgroundContext,
            messageForDistributor = "Agent Command tasks",
            vapid = notifications.vapid.ifBlank { null },
        )
    }

    /**
     * Leaving the foreground cancels and drops the poll job. Entering it starts polling only once
     * backgroundLoaded is true.
     */
    fun setBackgroundForeground(foreground: Boolean) {
        backgroundForeground = foreground
        if (!foreground) {
            poll?.cancel()
            poll = null
        } else if (backgroundLoaded) startPolling()
    }

    fun backgroundWake() {
        if (backgroundLoaded && read().agents.notifications.enabled) backgroundContext?.let { BackgroundDelivery.wake(it) }
    }

    suspend fun backgroundEndpoint(endpoint: PushEndpoint): Unit = backgroundGate.withLock {
        // Endpoints that arrive while notifications are disabled are ignored and not stored.
        if (!read().agents.notifications.enabled) return@withLock
        require(BackgroundDelivery.validEndpoint(endpoint.url))
        // A distributor that supplies no key set fails with ProviderFailure instead of saving an
        // endpoint that cannot be encrypted to.
        val keys = endpoint.pubKeySet ?: throw ProviderFailure("Distributor did not supply Web Push encryption keys.")
        // Base64url without padding: 65-byte P-256 public key and 16-byte auth secret.
        require(Regex("[A-Za-z0-9_-]{87}").matches(keys.pubKey))
        require(Regex("[A-Za-z0-9_-]{22}").matches(keys.auth))
        write { it.copy(agents = it.agents.copy(notifications = it.agents.notifications.copy(
            endpoint = endpoint.url,
            publicKey = keys.pubKey,
            auth = keys.auth,
        ))) }
        backgroundContext?.let { BackgroundDelivery.wake(it) }
    }

    /**
     * Clears only the endpoint URL and keys and keeps the distributor and VAPID key, so a later
     * registration can reuse them.
     */
    suspend fun backgroundRegistrationLost(message: String) = backgroundGate.withLock {
        write { it.copy(agents = it.agents.copy(notifications = it.agents.notifications.copy(
            endpoint = "",
            publicKey = "",
            auth = "",
        ))) }
        status(message)
        backgroundContext?.let { BackgroundDelivery.wake(it) }
    }

/*
 * Keeps each paired host's push registration and event cursor in step with the locally saved
 * notification settings, and records each host's outcome back into saved state. State is read
 * through read and changed only through write, which takes a transform from the old Saved to the
 * new one. For each host the push registration is reconciled first. Then, if notifications are
 * enabled, events and tasks are fetched, the cursor is advanced, and unactivated tasks that carry
 * a notification are shown through BackgroundDelivery. Failures are recorded per host and do not
 * stop the remaining hosts.
 */
/**
 * Host authorization keys are looked up in Saved.keys under "host:" followed by the host id. When
 * backgroundContext is null, tasks are still synced but nothing is shown.
 */

    /**
     * Reconciles push registration and event sync for every paired host.
     * Returns false when any host failed, true otherwise.
     */
    suspend fun reconcileBackground(skipWhenForegroundPolling: Boolean): Boolean {
        backgroundGate.withLock {
            // When a foreground poll job is active, this run is skipped and reported as success,
            // since the return value signals only failures.
            if (skipWhenForegroundPolling && poll?.isActive == true) return true
            // Starts true and is cleared by any host failure, so one failing host makes the whole
            // run return false.
            var succeeded = true
            read().agents.hosts.forEach { host ->
                val key = read().keys["host:${host.id}"]
                try {
                    // Thrown into the outer catch, so a missing key marks the host's sync status
                    // failed and skips both the push and event steps.
                    if (key.isNullOrBlank()) throw ProviderFailure("Host authorization is missing. Pair again.")
                    val config = read().agents.notifications
                    val desiredPush = when {
                        // An empty target means unregister. For example, disabling notifications
                        // turns a stored digest into a DELETE, followed by removing the host's
                        // entry.
                        !config.enabled || config.endpoint.isEmpty() -> ""
                        else -> AgentPolicy.digest("${config.endpoint}\n${config.publicKey}\n${config.auth}")
                    }

                    try {
                        // A host with no recorded registration compares as empty, so nothing is
                        // sent when push is off and was never registered.
                        val registeredPush = config.registered[host.id].orEmpty()

                        if (desiredPush != registeredPush) {
                            if (desiredPush.isEmpty()) {
                                hostClient.request(host, key, "/v1/push", verb = HttpMethod.Delete)
                            } else {
                                // The pending marker is saved before the request. A POST that
                                // throws leaves pending rather than the old digest, and the next
                                // run compares against that value.
                                write {
                                    it.copy(
                                        agents = it.agents.copy(
                                            notifications = it.agents.notifications.copy(
                                                registered = it.agents.notifications.registered + (host.id to "pending"),
                                            ),
                                        ),
                                    )
                                }
                                hostClient.request(
                                    host,
                                    key,
                                    "/v1/push",
                                    buildJsonObject {
                                        put("endpoint", config.endpoint)
                                        put("enabled", true)
                                        put("contentEncoding", "aes128gcm")
                                        put(
                                            "keys",
                                            buildJsonObject {
                                                put("p256dh", config.publicKey)
                                                put("auth", config.auth)
                                            },
                                        )
                                    },
                                )
                            }
                            // Only reached when the request did not throw, so the stored digest
                            // reflects a request that completed.
                            write {
                                it.copy(
                                    agents = it.agents.copy(
                                        notifications = it.agents.notifications.copy(
                                            registered = if (desiredPush.isEmpty()) {
                                                it.agents.notifications.registered - host.id
                                            } else {
                                                it.agents.notifications.registered + (host.id to desiredPush)
                                            },
                                        ),
                                    ),
                                )
                            }
                        }
                        // Written on every successful pass, even when no request was needed.
                        write {
                            it.copy(
                                agents = it.agents.copy(
                                    notifications = it.agents.notifications.copy(
                                        pushStatus = it.agents.notifications.pushStatus +
                                            (host.id to if (desiredPush.isEmpty()) "unregistered" else "registered"),
                                    ),
                                ),
                            )
                        }
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops instead of recording a
                        // push failure.
                        throw cancellation
                    } catch (_: Exception) {
                        // A push failure is recorded in pushStatus only, and event sync below
                        // still runs for this host.
                        succeeded = false
                        write {
                            it.copy(
                                agents = it.agents.copy(
                                    notifications = it.agents.notifications.copy(
                                        pushStatus = it.agents.notifications.pushStatus + (host.id to "failed"),
                                    ),
                                ),
                            )
                        }
                    }
                    // With notifications disabled, the host gets no event or task sync and its
                    // syncStatus is left as it was.
                    if (!config.enabled) return@forEach

                    // Example: a stored cursor of 42 fetches events after 42. A reply cursor of 50
                    // is accepted and saved, while 40 fails the check below.
                    val after = config.cursors[host.id] ?: 0L
                    val events = hostClient.request(host, key, "/v1/events?after=$after")
                    val next = events["cursor"]?.jsonPrimitive?.longOrNull
                        ?: throw ProviderFailure("Host event cursor missing.")
                    // require throws IllegalArgumentException, which the outer catch turns into a
                    // failed sync status. The events array must be present and hold at most 1,000
                    // entries.
                    require(next >= after && events["events"]?.jsonArray.let { it != null && it.size <= 1_000 })

                    val tasks = hostClient.tasks(hostClient.request(host, key, "/v1/tasks"), host.id)
                    val notify = mutableListOf<HostTask>()
                    reconcileBackground(host, key, tasks, next, notify)
                    // Delivery happens only after the new cursor and current status are saved.
                    notify.forEach { task ->
                        backgroundContext?.let { BackgroundDelivery.show(it, task) }
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    // Any failure in the key check, event fetch, cursor check or task parsing
                    // lands here. A failure before the cursor write leaves the old cursor, so the
                    // next run fetches from it again.
                    succeeded = false
                    write {
                        it.copy(
                            agents = it.agents.copy(
                                notifications = it.agents.notifications.copy(
                                    syncStatus = it.agents.notifications.syncStatus + (host.id to "failed"),
                                ),
                            ),
                        )
                    }
                }
            }
            // Called once after all hosts, whether or not any failed, but not when the run was
            // skipped.
            watchChanged()
            return succeeded
        }
    }


/*
 * Sends prompts and task actions to paired computer hosts and folds the task objects they return
 * into persisted state. Each call finds the host by id in the snapshot from read, takes its key
 * from keys under "host:<id>", calls hostClient.request, then parses the reply's "task" or
 * "schedules" field. Persisted changes go through write as a pure transform, while schedules go
 * only to the screen state through update. Stored tasks are matched on both id and hostId, so
 * equal task ids on different hosts stay separate.
 */
/**
 * write takes a transform rather than a value, so each change applies to the latest saved state.
 * When backgroundContext is null, reconcileBackground never allows notifications.
 */
    suspend fun submit(
        prompt: String,
        profile: AgentProfile,
        idempotencyKey: String = UUID.randomUUID().toString()
    ): HostTask {
        // The limit counts UTF-8 bytes, not characters: 3000 characters of a script using three
        // bytes each is 9000 bytes and fails. A failed require throws IllegalArgumentException.
        require(prompt.isNotBlank() && prompt.toByteArray(Charsets.UTF_8).size <= 8000)
        val host = read().agents.hosts.firstOrNull { it.id == profile.hostId }
            ?: throw ProviderFailure("Pair the computer for this profile in Connections.")
        val key = read().keys["host:${host.id}"]
        val body = buildJsonObject {
            put("profileId", profile.hostProfileId)
            put("prompt", prompt)
            // A fresh UUID is made per call unless the caller passes one, so a retry can send the
            // same key again.
            put("idempotencyKey", idempotencyKey)
        }
        val decoded = hostClient.request(host, key, "/v1/tasks", body)
        // The !! throws if the reply has no "task" field, and in that case nothing is written.
        val task = hostClient.task(decoded["task"]!!.jsonObject, host.id)
        write {
            val agent = it.agents
            // Any stored entry with the same id and host is dropped, then the new task is
            // appended. takeLast(100) keeps the last 100 in list order, so with 100 stored tasks
            // the oldest-positioned one falls out.
            it.copy(agents = agent.copy(tasks = (agent.tasks.filterNot { old ->
                old.id == task.id && old.hostId == host.id
            } + task).takeLast(100)))
        }
        startPolling()
        status("Sent to ${host.name}. You can leave the app; the host keeps working.")
        return task
    }

    fun taskAction(task: HostTask, action: String, text: String = ""): Job = work {
        // Resume needs text of 1 to 4000 UTF-8 bytes. Cancel accepts any text and never sends it.
        require(action in setOf("resume", "cancel") && (action != "resume" || text.toByteArray(Charsets.UTF_8).size in 1..4000))
        val host = read().agents.hosts.firstOrNull { it.id == task.hostId }
            ?: throw ProviderFailure("Computer was removed. Check the phone.")
        val key = read().keys["host:${host.id}"]
        val body = if (action == "resume") buildJsonObject { put("text", text) } else buildJsonObject { }
        // Encoding keeps an id containing "/" or spaces inside a single path segment.
        val path = "/v1/tasks/${task.id.encodeURLPathPart()}/$action"
        val decoded = hostClient.request(host, key, path, body)
        if (action == "resume") {
            val updated = hostClient.task((decoded["task"] as JsonObject), host.id)
            // This stops a reply about a different task from overwriting this entry.
            require(updated.id == task.id)
            write { saved ->
                saved.copy(
                    agents = saved.agents.copy(tasks = saved.agents.tasks.map {
                        if (it.id == task.id && it.hostId == task.hostId) updated else it
                    })
                )
            }
            status("Answer sent. The task is running again.")
        } else {
            val updated = hostClient.task((decoded["task"] as JsonObject), host.id)
            // The result and error of the task passed in are kept. Only
            // the remaining fields come from the cancel reply.
            val stored = updated.copy(
                result = task.result,
                error = task.error,
            )
            write { saved ->
                saved.copy(
                    agents = saved.agents.copy(tasks = saved.agents.tasks.map {
                        if (it.id == task.id && it.hostId == task.hostId) stored else it
                    })
                )
            }
            status(cancelStatus(decoded))
        }
    }

    internal fun cancelStatus(response: JsonObject): String {
        // Example: {"task":{"state":"working"}} asks the user to wait. A reply with no task object
        // or no state takes the null branch. A state such as "completed" takes the else branch.
        return when ((response["task"] as? JsonObject)?.get("state")?.jsonPrimitive?.contentOrNull) {
            "queued", "needs_input", "working" -> "Cancellation requested. The computer is stopping the task."
            "cancelled" -> "Task cancelled on the computer."
            null -> "The host did not return the task. Refresh Tasks."
            else -> "Nothing is running for this task on the computer, so there was nothing to cancel."
        }
    }

    // Asks the host to cancel the task, stores the task it returns and
    // answers with a short status line.
    suspend fun cancelTaskFromWatch(task: HostTask): String {
        val host = read().agents.hosts.firstOrNull { it.id == task.hostId }
            ?: throw ProviderFailure("Computer was removed. Check the phone.")
        val key = read().keys["host:${host.id}"]
        val path = "/v1/tasks/${task.id.encodeURLPathPart()}/cancel"
        val decoded = hostClient.request(host, key, path, buildJsonObject { })
        val updated = hostClient.task(decoded["task"]!!.jsonObject, host.id)
        require(updated.id == task.id)
        write { saved ->
            val agent = saved.agents
            saved.copy(
                agents = agent.copy(
                    tasks = agent.tasks.map {
                        if (it.id == task.id && it.hostId == task.hostId) updated else it
                    }
                )
            )
        }
        // Example: a reply in state "queued" yields "Cancellation requested. Task: queued. Refresh
        // Tasks."
        return if (updated.state == "cancelled") "Task cancelled on computer."
        else "Cancellation requested. Task: ${updated.state}. Refresh Tasks."
    }

    fun refreshSchedules(): Job = work {
        // Hosts are queried one after another. If a request throws, later hosts are skipped and
        // the status line is not set.
        read().agents.hosts.forEach { host ->
            val decoded = hostClient.request(host, read().keys["host:${host.id}"], "/v1/schedules")
            // Each host's entry in the map is replaced whole. A reply without "schedules" stores
            // an empty list.
            update { state ->
                state.copy(hostSchedules = state.hostSchedules + (host.id to
                    decoded["schedules"]?.jsonArray?.map { it.jsonObject }.orEmpty()))
            }
        }
        status("Schedules refreshed.")
    }

    // Merges the synced host tasks unless the host is gone or its key changed meanwhile.
    private suspend fun reconcileBackground(
        host: AgentHost,
        key: String,
        tasks: List<HostTask>,
        cursor: Long,
        delivered: MutableList<HostTask>
    ) {
        write { saved ->
            if (saved.agents.hosts.none { it == host }) return@write saved
            if (saved.keys["host:${host.id}"] != key) return@write saved
            val note = saved.agents.notifications
            // The first element of the result becomes agents.cursors. The second holds the tasks
            // handed back to the caller through delivered.
            val claim = BackgroundDelivery.claim(
                saved.agents,
                tasks,
                backgroundContext != null && BackgroundDelivery.canNotify(backgroundContext)
            )
            delivered.addAll(claim.second)
            // All of this host's stored tasks are replaced by the synced list. The combined list
            // is then sorted newest createdAt first and cut to 100 across all hosts. Example: 80
            // tasks from other hosts plus 30 synced gives 110, and the 10 oldest are dropped.
            saved.copy(agents = saved.agents.copy(
                tasks = (saved.agents.tasks.filterNot { it.hostId == host.id } + tasks)
                    .sortedByDescending { it.createdAt }
                    .take(100),
                notified = claim.first,
                notifications = note.copy(
                    cursors = note.cursors + (host.id to cursor),
                    syncStatus = note.syncStatus + (host.id to "synced")
                )
            ))
        }
    }


/*
 * Sends schedule changes to an agent host chosen by id, using the key stored under "host:<id>",
 * then posts a status line and refreshes schedules, all inside a Job from work; close cancels the
 * poll job and the pending deferreds before closing the clients.
 */
// Saving and scheduling actions on agent hosts, and releasing the controller's resources on close.

    fun saveSchedule(hostId: String, spec: JsonObject): Job = work {
        // first throws if no host has this id, so no request is sent.
        val host = read().agents.hosts.first { it.id == hostId }
        hostClient.request(host, read().keys["host:$hostId"], "/v1/schedules", spec)
        status("Schedule saved on ${host.name}.")
        // Runs only after the request returns, so the refresh sees the saved schedule.
        refreshSchedules()
    }

    fun scheduleAction(hostId: String, id: String, action: String): Job = work {
        scheduleActionBody(action, id, hostId)
    }

    override fun close() {
        poll?.cancel()
        // Cancelling before clear stops any caller awaiting one of these deferreds.
        pending.values.forEach { it.cancel() }
        pending.clear()
        hostClient.close()
        gateway.close()
        oauth?.close()
        authorization?.dispose()
    }
}
