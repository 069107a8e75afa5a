package com.norveren.gadgetwatch

import androidx.activity.ComponentActivity
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Station(activity: ComponentActivity? = null, preview: Boolean = false) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val outgoing = mutableSetOf<Job>()
    private var connectionEpoch = 0L
    internal var destinationGeneration = 0L
    private val sendGate = Mutex()
    internal var saved = Saved()
    private val link: WatchTransport

    internal val mutable = MutableStateFlow(
        Screen(
            notice = if (preview) "Provider preview ready." else "⌚ checking gear...",
            watches = if (preview) listOf(Watch("preview", "Preview watch")) else emptyList(),
            watchId = if (preview) "preview" else saved.config.watchId,
            apiKey = saved.config.apiKey,
            model = saved.config.model,
            provider = normalizeProvider(saved.config.provider),
            thinking = normalizeThinking(saved.config.thinking),
            service = normalizeServiceTier(saved.config.service),
            session = newSessionId(),
        ),
    )
    internal val state: StateFlow<Screen> = mutable.asStateFlow()

    fun deleteHistory() = launch {
        // Cancelling first keeps in-flight work from writing into the cleared history.
        cancelNow("History deleted.")
        change { it.copy(history = emptyList(), screen = UUID.randomUUID().toString()) }
        mutable.update {
            it.copy(
                handoffCountdown = null,
                notice = "History deleted. Provider settings kept.",
            )
        }
    }

    fun dismissHandoff() {
        mutable.update { it.copy(handoffCountdown = null) }
    }

    fun dismissSettings() {
        mutable.update { it.copy(settingsOpen = false) }
    }

    fun dismissTasks() {
        mutable.update { it.copy(agentTasksOpen = false) }
    }

    fun openTasks() = launch {
        // Waits for the refresh so the panel opens on current tasks.
        getAgents().refreshTasks().join()
        mutable.update { it.copy(agentTasksOpen = true) }
    }

    fun openSettings(section: String = "Answers") {
        mutable.update { it.copy(settingsOpen = true, settingsSection = section) }
    }

    fun selectSettingsSection(section: String) {
        mutable.update { it.copy(settingsSection = section) }
    }

    // Packet keys: 10001 job id, 10009 status, 10004 text.
    internal fun status(id: String, job: Int, message: String) {
        if (id.isNotEmpty()) send(id, packet(10001u to job, 10009u to "working", 10004u to message))
    }

    private fun error(id: String, job: Int, message: String) {
        // With no watch id the error goes to the on-screen notice. Otherwise it is cut to 155
        // UTF-8 bytes.
        if (id.isEmpty()) mutable.update { it.copy(notice = message) }
        else send(
            id,
            packet(
                10001u to job,
                10009u to "error",
                10004u to Providers.truncateUtf8(message, 155),
            ),
        )
    }

    internal fun retireOutgoing() {
        destinationGeneration++
        val stopAttempt = stopAudioLocal()
        if (stopAttempt != null) rememberStop(stopAttempt)
        // The epoch is bumped before cancelling, so a send already waiting on sendGate fails the
        // connected check even if cancellation arrives late.
        connectionEpoch++
        val jobs = outgoing.toList()
        outgoing.clear()
        deliveries.clear()
        jobs.forEach(Job::cancel)
    }

    /**
     * A send also needs a known host and the watch still in the list, not just a matching id.
     */
    private fun connected(id: String, epoch: Long) = epoch == connectionEpoch && id == saved.config.watchId &&
        state.value.host != null && state.value.watches.any { it.id == id }

    private fun outgoingJob(block: suspend (Long) -> Unit): Job {
        // The epoch is captured when the job is created, so a send queued before a retire carries
        // the old epoch and is dropped.
        val epoch = connectionEpoch
        // LAZY start puts the job in outgoing before it runs. On Main.immediate an eager launch
        // could finish and remove itself first, leaving a finished job in the set.
        val created = scope.launch(start = CoroutineStart.LAZY) {
            try { block(epoch) }
            finally { coroutineContext[Job]?.let(outgoing::remove) }
        }
        outgoing += created
        return created
    }

    private val deliveries = mutableMapOf<String, Job>()

    // Sends are serialized; a packet is dropped once its connection epoch has been retired.
    private suspend fun transmit(id: String, data: Map<UInt, PebbleDictionaryItem>, epoch: Long) = sendGate.withLock {
        // The check runs inside the lock, so it sees any retire that happened while this send
        // waited.
        if (!connected(id, epoch)) return@withLock false
        link.send(id, data)
    }

    internal fun send(id: String, data: Map<UInt, PebbleDictionaryItem>) {
        outgoingJob { epoch -> transmit(id, data, epoch) }.start()
    }
}
