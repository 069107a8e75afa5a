/*
 * Sends a cancel, input or decision request to the host that owns a task, then refreshes tasks and
 * reports the outcome.
 */
package com.norveren.gadgetwatch

import io.ktor.http.encodeURLPathPart
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

suspend fun AgentController.taskAction(action: String, task: HostTask, text: String) {
    require(action in setOf("cancel", "input", "decision"))
    // first throws if no stored host matches the task's hostId.
    val host = read().agents.hosts.first { it.id == task.hostId }
    val body = buildJsonObject {
        // A fresh key on each call makes each send its own request.
        put("idempotencyKey", UUID.randomUUID().toString())
        if (action == "input") put("text", text)
        // Any text other than "approve", including "", becomes "deny".
        if (action == "decision") put("choice", if (text == "approve") "allow_once" else "deny")
    }
    // If there is no approval id, this throws before any request is sent.
    val suffix = if (action == "decision") {
        "decisions/${(task.approval?.get("id")?.jsonPrimitive?.content ?: throw ProviderFailure("Approval expired. Refresh Tasks.")).encodeURLPathPart()}"
    } else {
        action
    }
    hostClient.request(host, read().keys["host:${host.id}"], "/v1/tasks/${task.id.encodeURLPathPart()}/$suffix", body)
    refreshTasksNow()
    status(if (action == "cancel") "Cancellation acknowledged by the host." else "Sent to host.")
}
