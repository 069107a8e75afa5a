/*
 * Sends prompts and task actions to paired computer hosts and folds the task objects they return
 * into persisted state. Each call finds the host by id in the snapshot from read, takes its key
 * from keys under "host:<id>", calls hostClient.request, then parses the reply's "task" or
 * "schedules" field. Persisted changes go through write as a pure transform, while schedules go
 * only to the screen state through update. Stored tasks are matched on both id and hostId, so
 * equal task ids on different hosts stay separate.
 */
package com.norveren.gadgetwatch

import android.content.Context
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * write takes a transform rather than a value, so each change applies to the latest saved state.
 * When backgroundContext is null, reconcileBackground never allows notifications.
 */
internal class AgentController(
    private val read: () -> Saved,
    private val write: suspend ((Saved) -> Saved) -> Unit,
    private val update: (((Screen) -> Screen)) -> Unit,
    private val backgroundContext: Context? = null,
    private val hostClient: HostClient
) : AutoCloseable {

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
            // The summary, error, tools and providerContext of the task passed in are kept. Only
            // the remaining fields come from the cancel reply.
            val stored = updated.copy(
                summary = task.summary,
                error = task.error,
                tools = task.tools,
                providerContext = task.providerContext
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
                cursors = claim.first,
                notifications = note.copy(
                    cursors = note.cursors + (host.id to cursor),
                    syncStatus = note.syncStatus + (host.id to "synced")
                )
            ))
        }
    }

}
