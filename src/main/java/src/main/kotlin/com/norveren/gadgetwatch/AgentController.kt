package com.norveren.gadgetwatch

import kotlinx.coroutines.Job
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import net.openid.appauth.AuthorizationService

/*
 * Schedule operations: refreshing schedules for every host, saving a schedule
 * to one host, and running a schedule action, plus the cleanup in close().
 */
class AgentController(
    private val read: () -> Saved,
    private val update: ((Screen) -> Screen) -> Unit,
    private val oauth: McpOAuth?,
    private val authorization: AuthorizationService?,
    private val gateway: McpGateway,
    val hostClient: HostClient,
    private val pending: MutableMap<String, CompletableDeferred<String>>,
) : AutoCloseable {

    private var poll: Job? = null

    fun refreshSchedules() = work {
        read().agents.hosts.forEach { host ->
            val result = hostClient.request(host, read().keys["host:${host.id}"], "/v1/schedules")
            // Adding the pair replaces this host's earlier entry, and a reply with no "schedules"
            // stores an empty list, so stale schedules never survive a refresh.
            update { screen -> screen.copy(hostSchedules = screen.hostSchedules + (host.id to result["schedules"]?.jsonArray.orEmpty().map { it.jsonObject })) }
        }
        status("Schedules refreshed.")
    }

    fun saveSchedule(hostId: String, spec: JsonObject) = work {
        // first throws if no saved host has this id, so nothing is sent.
        val host = read().agents.hosts.first { it.id == hostId }
        hostClient.request(host, read().keys["host:$hostId"], "/v1/schedules", spec)
        status("Schedule saved on ${host.name}.")
        refreshSchedules()
    }

    fun scheduleAction(hostId: String, id: String, action: String) = work {
        val host = read().agents.hosts.first { it.id == hostId }
        // Actions send an empty JSON object as their body.
        hostClient.request(host, read().keys["host:$hostId"], "/v1/schedules/$id/$action", JsonObject(emptyMap()))
        refreshSchedules()
    }

    override fun close() {
        // Stop polling before closing the clients it uses.
        poll?.cancel()
        // Cancelling wakes any caller awaiting these deferreds instead of leaving it suspended.
        pending.values.forEach { it.cancel() }
        pending.clear()
        hostClient.close()
        gateway.close()
        oauth?.close()
        authorization?.dispose()
    }
}
