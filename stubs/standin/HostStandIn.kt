// Stand-in for a paired host computer (the program that runs agent tasks and schedules for the phone), and for the
// HTTPS file host a skill is downloaded from. Tasks and schedules live in memory and move on with the app's calls.
package standin

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.ZoneId
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun StandIn.hostRoutes() {
    println("Host stand-in pairing code: ${HostStandIn.code}")
    listOf("pair", "capabilities", "profiles", "tasks", "schedules", "events", "push").forEach { name ->
        route("127.0.0.1", "/v1/$name") { call -> synchronized(HostStandIn) { HostStandIn.serve(call) } }
    }
    route("127.0.0.1", "/files/") { HostStandIn.file(it) }
}

object HostStandIn {
    /** The code the host prints at start; /v1/pair accepts only this one. */
    val code: String = (100_000 + SecureRandom().nextInt(900_000)).toString()
    private val profiles = mapOf("coder" to "Coder", "research" to "Research")
    /** Token -> what that paired phone sees of the host: its tasks, schedules and events. */
    private val accounts = mutableMapOf<String, Account>()
    /** Token -> the Web Push subscription the phone registered. */
    val push = mutableMapOf<String, JsonObject>()

    private class Account {
        val tasks = linkedMapOf<String, Task>()
        val keys = mutableMapOf<String, String>()
        val schedules = linkedMapOf<String, Schedule>()
        val events = mutableListOf<JsonObject>()
        var sequence = 0L
    }

    private class Task(val id: String, val profileId: String, val prompt: String, val createdAt: Long) {
        var state = "working"; var result = ""; var error = ""; var updatedAt = createdAt; var sequence = 0L
        var approval: String? = null; var approved = false; var input = ""
    }

    private class Schedule(val id: String, val spec: JsonObject, var paused: Boolean = false, var runs: Int = 0)

    fun serve(call: Call): Answer {
        val parts = call.path.removePrefix("/v1/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (parts[0] == "pair") {
            if (call.json()["code"]?.jsonPrimitive?.content != code) return Answer.error(403, "Wrong pairing code.")
            val token = UUID.randomUUID().toString().also { accounts[it] = Account() }
            return Answer.json(200, buildJsonObject { put("token", token); put("deviceId", "device-${token.take(8)}") })
        }
        val token = call.bearer
        val account = accounts[token ?: ""] ?: return Answer.error(401, "Pair this device again.")
        return with(account) { when (parts[0]) {
            "capabilities" -> Answer.json(200, buildJsonObject { put("version", 1); put("profiles", profileList()) })
            "profiles" -> Answer.json(200, buildJsonObject { put("profiles", profileList()) })
            "tasks" -> tasks(call, parts)
            "schedules" -> schedules(call, parts)
            "events" -> {
                tasks.values.forEach { advance(it) }
                val after = call.query["after"]?.toLongOrNull() ?: 0L
                val newer = events.filter { it["sequence"]!!.jsonPrimitive.content.toLong() > after }.take(1_000)
                Answer.json(200, buildJsonObject {
                    put("cursor", maxOf(after, sequence))
                    put("events", buildJsonArray { newer.forEach { add(it) } })
                })
            }
            "push" -> if (call.method == "DELETE") { push.remove(token); Answer.json(200, buildJsonObject { put("registered", false) }) }
                else { push[token!!] = call.json(); Answer.json(200, buildJsonObject { put("registered", true) }) }
            else -> Answer.error(404, "Unknown host route.")
        } }
    }

    private fun profileList() = buildJsonArray { profiles.forEach { (id, name) -> add(buildJsonObject { put("id", id); put("name", name) }) } }

    private fun Account.change(task: Task, state: String) {
        task.state = state; task.updatedAt = System.currentTimeMillis(); task.sequence = ++sequence
        events += buildJsonObject { put("sequence", sequence); put("taskId", task.id); put("state", state) }
    }

    // The host works between the app's calls: a working task has finished by the next read, unless its question asks
    // for an approval that was not yet given.
    private fun Account.advance(task: Task) {
        if (task.state != "working") return
        if ("approv" in task.prompt.lowercase() && !task.approved) {
            task.approval = UUID.randomUUID().toString()
            return change(task, "needs_input")
        }
        val words = task.prompt.split(Regex("\\s+")).filter { it.isNotBlank() }
        task.result = "Answered \"${task.prompt}\" (${words.size} words)" + if (task.input.isEmpty()) "." else " with your reply \"${task.input}\"."
        change(task, "ready")
    }

    private fun json(task: Task) = buildJsonObject {
        put("id", task.id); put("profileId", task.profileId); put("prompt", task.prompt); put("state", task.state)
        put("result", task.result); put("error", task.error); put("createdAt", task.createdAt)
        put("updatedAt", task.updatedAt); put("sequence", task.sequence)
        task.approval?.let { id -> put("approval", buildJsonObject { put("id", id); put("tool", "run_command") }) }
    }

    private fun reply(task: Task) = Answer.json(200, buildJsonObject { put("task", json(task)) })

    private fun Account.submit(profileId: String, prompt: String, key: String): Task {
        keys[key]?.let { id -> return tasks.getValue(id) }
        val task = Task(UUID.randomUUID().toString(), profileId, prompt, System.currentTimeMillis())
        tasks[task.id] = task
        keys[key] = task.id
        change(task, "working")
        return task
    }

    private fun Account.tasks(call: Call, parts: List<String>): Answer {
        if (parts.size == 1 && call.method == "GET") {
            tasks.values.forEach { advance(it) }
            return Answer.json(200, buildJsonObject { put("tasks", buildJsonArray { tasks.values.forEach { add(json(it)) } }) })
        }
        if (parts.size == 1) {
            val body = call.json()
            val profileId = body["profileId"]?.jsonPrimitive?.content.orEmpty()
            val prompt = body["prompt"]?.jsonPrimitive?.content.orEmpty()
            if (profileId !in profiles || prompt.isBlank()) return Answer.error(400, "Unknown profile or empty prompt.")
            return reply(submit(profileId, prompt, body["idempotencyKey"]?.jsonPrimitive?.content ?: UUID.randomUUID().toString()))
        }
        val task = tasks[parts[1]] ?: return Answer.error(404, "No such task.")
        val text = call.json()["text"]?.jsonPrimitive?.content.orEmpty()
        when (parts.getOrNull(2)) {
            "cancel" -> if (task.state in setOf("queued", "working", "needs_input")) change(task, "cancelled")
            "input", "resume" -> {
                if (task.state != "needs_input" || text.isBlank()) return Answer.error(409, "This task is not waiting for input.")
                task.input = text; task.approved = true; task.approval = null; change(task, "working")
            }
            "decisions" -> {
                if (task.approval == null || parts.getOrNull(3) != task.approval) return Answer.error(409, "This approval is gone.")
                task.approval = null
                if (call.json()["choice"]?.jsonPrimitive?.content == "allow_once") { task.approved = true; change(task, "working") }
                else { task.error = "The approval was denied on the phone."; change(task, "error") }
            }
            else -> return Answer.error(404, "Unknown task action.")
        }
        return reply(task)
    }

    private fun schedule(schedule: Schedule) = buildJsonObject {
        schedule.spec.forEach { (name, value) -> put(name, value) }
        put("id", schedule.id); put("paused", schedule.paused); put("runs", schedule.runs)
    }

    private fun Account.schedules(call: Call, parts: List<String>): Answer {
        if (parts.size == 1 && call.method == "GET")
            return Answer.json(200, buildJsonObject { put("schedules", buildJsonArray { schedules.values.forEach { add(schedule(it)) } }) })
        if (parts.size == 1) {
            val spec = call.json()
            val zone = runCatching { ZoneId.of(spec["timeZone"]?.jsonPrimitive?.content) }.getOrNull()
            if (spec["name"]?.jsonPrimitive?.content.isNullOrBlank() || zone == null) return Answer.error(400, "A schedule needs a name and an IANA time zone.")
            val created = Schedule(UUID.randomUUID().toString(), spec).also { schedules[it.id] = it }
            return Answer.json(200, buildJsonObject { put("schedule", schedule(created)) })
        }
        val target = schedules[parts[1]] ?: return Answer.error(404, "No such schedule.")
        when (if (call.method == "DELETE") "delete" else parts.getOrNull(2)) {
            "pause" -> target.paused = true
            "resume" -> target.paused = false
            "run-now" -> {
                target.runs++
                submit(target.spec["profileId"]?.jsonPrimitive?.content ?: profiles.keys.first(),
                    target.spec["prompt"]?.jsonPrimitive?.content ?: target.spec["name"]!!.jsonPrimitive.content, UUID.randomUUID().toString())
            }
            "delete" -> schedules.remove(target.id)
            else -> return Answer.error(404, "Unknown schedule action.")
        }
        return Answer.json(200, buildJsonObject { put("schedule", schedule(target)) })
    }

    /**
     * /files/<name>/SKILL.md serves a skill built from its folder name and /files/<name>.zip the same skill zipped; a
     * name ending in -<N>b pads the file to N bytes.
     */
    fun file(call: Call): Answer {
        val path = call.path.removePrefix("/files/")
        val name = path.substringBefore('/').removeSuffix(".zip")
        val skill = "---\nname: $name\ndescription: Steps for $name, served by the file host.\n---\nFollow the $name steps.\n"
            .padEnd(Regex("-(\\d+)b$").find(name)?.groupValues?.get(1)?.toInt() ?: 0, ' ').encodeToByteArray()
        return when {
            path.endsWith("/SKILL.md") -> Answer(200, skill, "text/markdown")
            path.endsWith(".zip") -> Answer(200, ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { zip -> zip.putNextEntry(ZipEntry("$name/SKILL.md")); zip.write(skill); zip.closeEntry() }
            }.toByteArray(), "application/zip")
            else -> Answer.error(404, "No such file.")
        }
    }
}
