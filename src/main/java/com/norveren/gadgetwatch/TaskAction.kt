/*
 * Sends a cancel, input or decision request for a host task to that task's host, then refreshes
 * tasks and shows a status. It finds the host by task.hostId and builds a JSON body with a fresh
 * idempotency key. The URL suffix comes from the action, and hostClient sends the request with the
 * key stored under "host:" plus the host id.
 */
package com.norveren.gadgetwatch

import io.ktor.http.encodeURLPathPart
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun AgentController.taskAction(
    action: String,
    task: HostTask,
    text: String
) {
    require(action in setOf("cancel", "input", "decision"))
    // first throws if no stored host has the task's hostId.
    val host = read().agents.hosts.first { it.id == task.hostId }
    val body = buildJsonObject {
        put("idempotencyKey", UUID.randomUUID().toString())
        if (action == "input") put("text", text)
        // Only the exact text "approve" allows once; any other text sends a deny.
        if (action == "decision") put("choice", if (text == "approve") "allow_once" else "deny")
    }
    val suffix = when (action) {
        "decision" -> {
            val approvalId = task.approval?.get("id")?.jsonPrimitive?.content
                ?: throw ProviderFailure("Approval expired. Refresh Tasks.")
            "decisions/${approvalId.encodeURLPathPart()}"
        }
        else -> action
    }

    val response = hostClient.request(
        host,
        read().keys["host:${host.id}"],
        "/v1/tasks/${task.id.encodeURLPathPart()}/$suffix",
        body
    )
    refreshTasksNow()
    status(if (action == "cancel") cancelStatus(response) else "Sent to host.")
}
