/*
 * Sends schedule changes to an agent host chosen by id, using the key stored under "host:<id>",
 * then posts a status line and refreshes schedules, all inside a Job from work; close cancels the
 * poll job and the pending deferreds before closing the clients.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import net.openid.appauth.AuthorizationService

// Saving and scheduling actions on agent hosts, and releasing the controller's resources on close.
// The members used here but declared elsewhere in the class are:
//   private fun work(block: suspend () -> Unit): Job
//   internal fun status(message: String)
//   fun refreshSchedules(): Job
class AgentController(internal val read: () -> Saved, internal val hostClient: HostClient, private val gateway: McpGateway, private val oauth: McpOAuth?, private val authorization: AuthorizationService? = null) : AutoCloseable {
    private var poll: Job? = null
    private val pending = mutableMapOf<String, CompletableDeferred<String>>()

    fun saveSchedule(hostId: String, spec: JsonObject): Job = work {
        // first throws if no host has this id, so no request is sent.
        val host = read().agents.hosts.first { it.id == hostId }
        hostClient.request(host, read().keys["host:$hostId"], "/v1/schedules", spec)
        status("Schedule saved on ${host.name}.")
        // Runs only after the request returns, so the refresh sees the saved schedule.
        refreshSchedules()
    }

    fun scheduleAction(hostId: String, id: String, action: String): Job = work {
        val host = read().hosts.let { read().agents.hosts.first { it.id == hostId } }
        // For example, id "a1" with action "pause" targets /v1/schedules/a1/pause with an empty
        // JSON body.
        hostClient.request(host, read().keys["host:$hostId"], "/v1/schedules/$id/$action", JsonObject(emptyMap()))
        status("Schedule $id updated on ${host.name}.")
        refreshSchedules()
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
