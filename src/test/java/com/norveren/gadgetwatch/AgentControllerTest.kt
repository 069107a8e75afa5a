/*
 * Drives AgentController against the StandIn servers under Robolectric, with the saved state and
 * the screen state held in flows that the tests read directly. Each test pairs a host or seeds
 * saved state, calls a controller method, joins the job it returns, and asserts on the saved or
 * screen values. Work that finishes after the join is awaited with waitFor.
 */
package com.norveren.gadgetwatch

import android.app.Application
import org.robolectric.RuntimeEnvironment
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.HostStandIn
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentControllerTest {
    private val saved = MutableStateFlow(Saved())
    private val screen = MutableStateFlow(Screen())
    /**
     * change holds this lock, so each read-modify-write of saved is applied whole even when
     * controller coroutines run at once.
     */
    private val gate = Mutex()
    /**
     * With SupervisorJob, one failing child does not cancel the others; close() cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Built with the arguments Station passes.
    private val agents = AgentController(
        scope = scope,
        http = HttpClient(OkHttp),
        saved = { saved.value },
        change = { block -> gate.withLock { saved.value = block(saved.value) } },
        update = { reduce -> screen.update(reduce) },
        publishCurrent = {},
        appContext = RuntimeEnvironment.getApplication(),
    ).also { StandIn.start() }

    /**
     * Closes the controller before cancelling the scope, so no work started by one test outlives
     * it.
     */
    @After fun close() { agents.close(); scope.cancel() }

    /**
     * Polls every 20 ms and fails with a timeout after 10 s.
     */
    private fun waitFor(check: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!check()) delay(20) } }

    /**
     * single() also checks that pairing saved exactly one host.
     */
    private fun pair(): AgentHost = runBlocking {
        agents.pairHost("Desk", StandIn.base, HostStandIn.code).join()
        saved.value.agents.hosts.single()
    }

    /**
     * Uses the first host profile that pairing saved for the host.
     */
    private fun hostProfile(host: AgentHost) = AgentProfile(id = "desk", name = "Desk", mode = "host", hostId = host.id,
        hostProfileId = saved.value.agents.hostProfiles.getValue(host.id).first().id)

    /**
     * The bad code leaves no host and sets the expired-authorization status. A later good pairing
     * stores the host's key under "host:" plus its id and saves its profiles.
     */
    @Test fun pairingSavesTheHostAndAWrongCodeIsRefused() {
        runBlocking { agents.pairHost("Desk", StandIn.base, "000000x").join() }
        assertEquals("Host authorization expired or was revoked. Pair again.", screen.value.agentStatus)
        assertTrue(saved.value.agents.hosts.isEmpty())
        val host = pair()
        assertEquals("Computer paired. Add a background profile to send it tasks.", screen.value.agentStatus)
        assertTrue(saved.value.keys.getValue("host:${host.id}").isNotBlank())
        assertTrue(saved.value.agents.hostProfiles.getValue(host.id).isNotEmpty())
    }

    /**
     * A new task starts as "working"; only after refreshTasks does the saved copy read "ready",
     * with a result that contains the prompt.
     */
    @Test fun aSubmittedQuestionBecomesATaskWhoseResultRefreshShows() {
        val host = pair()
        val task = runBlocking { agents.submit("Summarise the build log", hostProfile(host)) }
        assertEquals("working", task.state)
        runBlocking { agents.refreshTasks().join() }
        val done = saved.value.agents.tasks.single { it.id == task.id }
        assertEquals("ready", done.state)
        assertTrue(done.result, "Summarise the build log" in done.result)
    }

    /**
     * The cancel call returns the status text, and the saved task ends as "cancelled".
     */
    @Test fun cancellingATaskEndsIt() {
        val host = pair()
        val task = runBlocking { agents.submit("Wait for my approval first", hostProfile(host)) }
        assertEquals("Task cancelled on computer.", runBlocking { agents.cancelTaskFromWatch(task) })
        assertEquals("cancelled", saved.value.agents.tasks.single { it.id == task.id }.state)
    }

    /**
     * Schedule changes reach the screen after the joined job ends, hence the waits. "paused" is
     * compared as JSON text, "true" or "false".
     */
    @Test fun aScheduleCanBePausedAndResumed() {
        val host = pair()
        val spec = buildJsonObject { put("name", "Morning"); put("timeZone", "Europe/Oslo"); put("prompt", "Check mail") }
        runBlocking { agents.saveSchedule(host.id, spec).join() }
        waitFor { screen.value.hostSchedules[host.id]?.size == 1 }
        val id = screen.value.hostSchedules.getValue(host.id).single()["id"]!!.jsonPrimitive.content
        fun paused() = screen.value.hostSchedules.getValue(host.id).single()["paused"]!!.jsonPrimitive.content
        runBlocking { agents.scheduleAction(host.id, id, "pause").join() }
        waitFor { paused() == "true" }
        runBlocking { agents.scheduleAction(host.id, id, "resume").join() }
        waitFor { paused() == "false" }
    }

    /**
     * One input is a byte over MAX_BYTES and the other has a header that is never closed; both
     * must fail with SkillImportException. The download names a 128 MiB file, so it must fail at
     * the 5 MiB cap.
     */
    @Test fun anOversizedOrInvalidSkillIsRefused() {
        for (bytes in listOf(ByteArray(SkillImports.MAX_BYTES + 1) { 'a'.code.toByte() }, "---\nname: x\n".encodeToByteArray())) {
            val failure = runCatching { runBlocking { agents.previewSkill(bytes, "pasted") } }.exceptionOrNull()
            assertTrue(failure is SkillImportException)
        }
        val large = "/files/notes-134217728b/SKILL.md"
        val download = runCatching { runBlocking { agents.downloadSkill("${StandIn.base}$large") } }
        assertEquals("Skill download exceeds 5 MiB.", download.exceptionOrNull()?.message)
        // Reading stops at the cap, so the file host sees the app hang up long before the 128 MiB end.
        waitFor { large in StandIn.hungUp }
    }

    /**
     * With instructionsOnly set, the saved skill equals the bundle with its files removed.
     */
    @Test fun anInstructionsOnlyImportDropsTheFiles() {
        val bundle = SkillBundle("notes", "notes", "Notes.", "Follow the notes.", files = mapOf("scripts/run.sh" to "echo"))
        runBlocking { agents.installSkills(listOf(bundle), instructionsOnly = true).join() }
        assertEquals(listOf(bundle.copy(files = emptyMap())), saved.value.agents.skills)
    }

    /**
     * The default AgentProfile has id "phone" and stays. Deleting "a" removes its grant and keeps
     * the grant for "b".
     */
    @Test fun deletingAProfileRemovesItsGrants() {
        val grant = { profile: String -> ToolGrant(profile, "c", "t", "r", "allow") }
        saved.value = Saved(agents = AgentState(profiles = listOf(AgentProfile(), AgentProfile("a", "A"), AgentProfile("b", "B")),
            grants = listOf(grant("a"), grant("b"))))
        runBlocking { agents.deleteProfile("a").join() }
        assertEquals(listOf("phone", "b"), saved.value.agents.profiles.map { it.id })
        assertEquals(listOf(grant("b")), saved.value.agents.grants)
    }

    /**
     * The approval is requested before revokeGrants and answered after it. The assertions show
     * that answering it then is refused and stores no grant.
     */
    @Test fun anApprovalTakenBeforeRevokeGrantsIsRefused() {
        val schema = buildJsonObject { put("type", "object") }
        val tool = McpTool("c", "lookup", "Looks something up.", schema, "1")
        saved.value = Saved(agents = AgentState(profiles = listOf(AgentProfile(connections = listOf("c"))),
            connections = listOf(McpConnection("c", "Tools", "https://127.0.0.1/mcp", enabledTools = listOf("lookup"))),
            tools = listOf(tool)))
        val call = agents.manualTool(tool, JsonObject(emptyMap()))
        waitFor { screen.value.toolApproval != null }
        runBlocking { agents.revokeGrants().join() }
        agents.decide(screen.value.toolApproval!!.id, "profile")
        runBlocking { call.join() }
        assertEquals("Tool permission was revoked. Ask again to review it.", screen.value.agentStatus)
        assertTrue(saved.value.agents.grants.isEmpty())
    }
}
