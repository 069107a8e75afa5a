/*
 * Sends a pause, resume, run-now or delete command for one schedule to its host, using the stored
 * host token, then refreshes schedules.
 */
package com.norveren.gadgetwatch

import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart

import kotlinx.serialization.json.buildJsonObject

internal suspend fun AgentController.scheduleActionBody(action: String, id: String, hostId: String) {
    require(action in setOf("pause", "resume", "run-now", "delete"))
    val host = read().agents.hosts.first { it.id == hostId }
    // Delete sends DELETE to /v1/schedules/<id>; every other action sends POST to
    // /v1/schedules/<id>/<action>.
    val path = "/v1/schedules/" + id.encodeURLPathPart() + if (action == "delete") "" else "/$action"
    hostClient.request(host, read().keys["host:$hostId"], path, buildJsonObject {}, if (action == "delete") HttpMethod.Delete else HttpMethod.Post)
    status("Schedule updated."); refreshSchedules()
}
