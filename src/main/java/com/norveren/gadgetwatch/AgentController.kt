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

// Coordinates agent state, background work, OAuth-backed gateway access and profile or skill actions.
class AgentController(
    private val scope: CoroutineScope,
    private val http: HttpClient,
    private val read: () -> Saved,
    private val write: suspend ((Saved) -> Saved) -> Unit,
    private val update: (((Screen) -> Screen) -> Unit),
    private val watchChanged: () -> Unit = {},
    context: Context? = null
) : AutoCloseable {
    // Poll and background flags are only consulted from loaded(), so polling starts there only if
    // the foreground flag was already set.
    private var poll: Job? = null
    private var backgroundLoaded = false
    private var backgroundForeground = false
    private var permissionEpoch = 0L
    private val backgroundContext = context?.applicationContext
    private val backgroundGate = Mutex()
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
    private val pending = mutableMapOf<String, CompletableDeferred<String>>()
    private val hostClient = HostClient(http)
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
    private fun work(block: suspend () -> Unit) = scope.launch { update { it.copy(pending = true) }
        try { block() } catch (error: CancellationException) { update { it.copy(pending = false) }; throw error } catch (error: Exception) { update { it.copy(status = safeMessage(error)) } } catch (error: Throwable) { update { it.copy(pending = false) }; throw error }
        // Ordinary failures reach this line after setting their status, so pending is cleared on
        // every path.
        update { it.copy(pending = false) } }

    // Only the app's own failure types expose their message; any other error, including require or
    // check failures, gets the generic text.
    private fun safeMessage(error: Exception) = when (error) {
        is ProviderFailure, is McpException, is McpOAuthException, is SkillImportException -> error.message ?: "Connection failed."
        else -> "This action failed. Check the connection and try again."
    }

    private fun status(message: String) { update { it.copy(status = message) }; watchChanged() }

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

    fun deleteProfile(id: String) = work {
        val current = read().agents
        check(id != DefaultAgentProfile.id && id != current.selected)
        // At least two non-default profiles must exist; with the default plus two others a delete
        // is allowed, but with the default plus one it is refused.
        check(current.profiles.count { it.id != DefaultAgentProfile.id } > 1)
        check(current.profiles.any { it.id == id })
        write { saved -> saved.copy(agents = saved.agents.copy(profiles = saved.agents.profiles.filterNot { it.id == id })) }
        status("Profile deleted.")
    }

    // Not wrapped in work, so parse errors reach the caller instead of the status line.
    suspend fun previewSkill(bytes: ByteArray, source: String): List<SkillBundle> = withContext(Dispatchers.Default) {
        importSkillPackage(bytes, source)
    }

    fun installSkills(bundles: List<SkillBundle>, instructionsOnly: Boolean = false) = work {
        write { saved ->
            val current = saved.agents
            val installed = bundles.map { it.id }.toSet()
            // Reinstalling an id replaces the old bundle, and the new bundles go to the end of the
            // list.
            val skills = current.skills.filterNot { it.id in installed } + bundles
            saved.copy(agents = current.copy(skills = skills))
        }
        status("${bundles.size} skill(s) installed.")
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
}
