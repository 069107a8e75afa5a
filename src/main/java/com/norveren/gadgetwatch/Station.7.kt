package com.norveren.gadgetwatch

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class Station(
    private val scope: CoroutineScope,
    internal var saved: Saved,
    private val speech: SpeechOutput,
    internal val mutable: MutableStateFlow<Screen>,
    val state: StateFlow<Screen>,
) {
    internal var active: Turn? = null
    private var operation: Job? = null
    private var connectionEpoch = 0L
    internal var generation = 0L

    fun cancel(): Job = launch {
        cancelNow("Cancelled. No automatic retry.")
    }

    internal suspend fun cancelNow(message: String) {
        // The stop is taken and remembered before the token changes, so it is sent even when the
        // turn is dropped.
        val stopAudio = stopAudioLocal()
        if (stopAudio != null) rememberStop(stopAudio)
        stopPhonePlayback()
        speech.stop()
        // Each cancel takes a fresh token, so a later cancel or turn supersedes this one's final
        // busy/text update.
        val token = ++generation
        val turn = active
        active = null
        operation?.cancel()
        operation = null
        retireOutgoing()
        // Captured so the stop and the error go only to the connection that was live at cancel
        // time.
        val epoch = connectionEpoch
        if (stopAudio != null) {
            // Bounded to 2 seconds so a stalled link cannot hold the cancel open.
            withTimeoutOrNull(2_000) {
                transmit(stopAudio.watch, audioStopped(stopAudio), epoch)
            }
        }
        val watch = saved.config.watchId
        val source = "${state.value.host}|$watch|"
        // Only a request that came from the current host and watch is answered with an error.
        val request = turn?.wire
            ?.takeIf { it.startsWith(source) }
            ?.removePrefix(source)
            ?.toIntOrNull()
        try {
            if (turn != null) change {
                it.copy(turns = it.turns.map { item ->
                    if (item.id == turn.id) item.copy(
                        partial = "",
                        state = "cancelled",
                        reply = message,
                    )
                    else item
                })
            }
        } finally {
            // Clears busy only if no newer cancel or turn advanced generation while this one was
            // suspended.
            if (token == generation) {
                mutable.update {
                    it.copy(
                        busy = false,
                        text = message,
                    )
                }
            }
            // Ids of zero or below are never answered.
            request?.takeIf { it > 0 }?.let { item ->
                if (connected(watch, epoch)) error(watch, item, message)
            }
        }
    }

    fun newConversation(): Job = launch {
        cancelNow("New conversation.")
        // The running turn is cancelled first, so its output is not attached to the new thread.
        change { it.copy(threadId = UUID.randomUUID().toString()) }
        refresh("New conversation. Saved chats remain in History.")
    }

    fun resume(thread: String): Job = launch {
        cancelNow("Conversation selected.")
        change { it.copy(threadId = thread) }
        refresh("Conversation selected.")
    }

    // Records the request as seen and keeps only the latest 256 host submissions.
    private fun request(
        value: Saved,
        peer: String,
        id: Int,
        wire: String,
        prompt: String,
        profile: AgentProfile,
    ): Saved = value.copy(
        highWater = value.highWater + (peer to id),
        agents = value.agents.copy(
            submissions = (value.agents.submissions + (
                wire to HostSubmission(prompt, profile.id, profile.hostId)
            )).entries.toList().takeLast(256)
                .associate { it.key to it.value },
        ),
    )

    /**
     * Unlike the overload above, this neither trims to 256 nor advances highWater.
     */
    private fun request(
        value: Saved,
        wire: String,
        prompt: String,
        profile: AgentProfile,
        task: HostTask,
    ): Saved = value.copy(
        agents = value.agents.copy(
            submissions = value.agents.submissions + (
                wire to HostSubmission(prompt, profile.id, profile.hostId, task.id, task.state)
            ),
        ),
    )

    /**
     * Keeps only the newest 200 turns. An empty wire leaves highWater unchanged.
     */
    private fun request(value: Saved, turn: Turn, wire: String, peer: String, id: Int): Saved = value.copy(
        turns = (value.turns + turn).takeLast(200),
        highWater = if (wire.isEmpty()) value.highWater else value.highWater + (peer to id),
    )

}
