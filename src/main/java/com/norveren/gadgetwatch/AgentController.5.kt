/*
 * Runs agent actions for the phone app: manual MCP tool calls, attaching resources and prompts as
 * context, and pairing or forgetting host computers. Saved state is read through read and changed
 * through the suspend write callback, while update rewrites the visible Screen. The attachment
 * text is kept here and copied into the Screen every time it changes. Tool runs are checked
 * against freshly read saved state, and grants carry a permissionEpoch check so that an approval
 * taken before a revocation is refused.
 */
package com.norveren.gadgetwatch

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

class AgentController(
    private val read: () -> Saved,
    private val write: suspend ((Saved) -> Saved) -> Unit,
    private val update: ((Screen) -> Screen) -> Unit,
    private val gateway: McpGateway,
) : AutoCloseable {
/**
 * grantTool compares this counter with the epoch captured when the approval prompt appeared, and
 * any mismatch rejects the grant.
 */
private var permissionEpoch = 0L

/**
 * Text sent with the next phone question; only this class sets it, and every change is mirrored
 * into Screen.attachment.
 */
var attachment: String = ""
    internal set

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
    update { it.copy(attachment = attachment) }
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
    update { it.copy(attachment = attachment) }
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
    update { it.copy(attachment = attachment) }
    status("Prompt attached to your next phone question.")
}

fun clearAttachment() {
    attachment = ""
    update { it.copy(attachment = "") }
}

fun pairHost(
    name: String,
    url: String,
    code: String,
): Job = work {
    // Blank names fall back to "Computer"; e.g. "  Desk  " becomes "Desk", and names are cut to 80
    // characters.
    val label = name.trim().ifEmpty { "Computer" }.take(80)
    val endpoint = normalizeEndpoint(url)
    val paired = Http.client().use { client ->
        client.post("$endpoint/pair") {
            // The pairing code goes in a header; checked rejects a failed response before host is
            // read.
            header("X-Gadget-Pair", code)
            contentType(ContentType.Application.Json)
            setBody(PairHostRequest(label, "Android"))
        }.checked<PairHost>().host
    }
    // The server's host is kept, but its name is replaced by the local label and the approval time
    // is set to now.
    val host = paired.copy(name = label, approvedAt = Instant.now().toString())
    // The token is stored in keys, not in the host record, under "host:<id>".
    write {
        it.copy(
            keys = it.keys + mapOf(
                "host:${host.id}" to paired.token,
                "host_endpoint:${host.id}" to host.endpoint,
            ),
            agents = it.agents.copy(hosts = it.agents.hosts + host),
        )
    }
    status("Computer paired on this phone. Approve this exact device from the host app before tasks can run.")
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
}
