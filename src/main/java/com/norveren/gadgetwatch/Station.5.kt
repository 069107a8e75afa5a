package com.norveren.gadgetwatch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Connection and watch-selection actions: selecting a host or watch, connecting,
// reacting to connection updates, opening and closing a watch, sending the
// handshake, and asking a question on the watch.
class Station(val link: WatchTransport) {

    private lateinit var saved: Saved
    private var active: Turn? = null
    internal val mutable = MutableStateFlow(Screen())
    private val state: StateFlow<Screen> = mutable.asStateFlow()

    fun setHost(host: String?) = launch { cancelNow("Watch connection changed."); retireOutgoing(); link.select(host); refresh("Pebble app selected. Choose your watch.") }

    fun setWatch(watch: String) = launch {
        cancelNow("Watch connection changed.")
        retireOutgoing()
        change { it.copy(config = it.config.copy(watchId = watch)) }
        // Speaker and mute flags belong to the previous watch, so they start cleared for the new
        // one.
        mutable.update { it.copy(watchSpeaker = false, watchMuted = false) }
        handshake(watch)
    }

    fun connect() = launch { link.open(saved.config.watchId); handshake(saved.config.watchId) }

    fun updateConnection(watches: List<Watch>, host: String?) {
        val hostChanged = mutable.value.host != host
        // A watch counts as lost only if it was in the previous list and is missing now; a
        // selected watch that was never listed does not trigger a reset.
        val watchLost = mutable.value.watches.any { it.id == saved.config.watchId } && watches.none { it.id == saved.config.watchId }
        if (hostChanged || watchLost) retireOutgoing()
        mutable.update {
            it.copy(
                watches = watches,
                host = host,
                watchSpeaker = if (watchLost || it.host != host) false else it.watchSpeaker,
                watchMuted = if (watchLost || it.host != host) false else it.watchMuted,
            )
        }
        // Cancel only when a turn is running with a non-empty wire; an idle station needs no
        // cancellation.
        if (watchLost) active?.wire?.takeIf(String::isNotEmpty)?.let { launch { cancelNow("Watch disconnected. Ask again after reconnecting.") } }
    }

    fun opened(watch: String) = launch { handshake(watch) }

    fun closed(watch: String) = launch {
        // The generation is captured only when the closed watch is the selected one; closes of
        // other watches leave turns and outgoing traffic alone.
        val resetAt = generation.value.takeIf { watch == saved.config.watchId }
        if (resetAt != null) {
            retireOutgoing()
            val active = active
            val stale = active?.wire?.takeIf(String::isNotEmpty)?.let { wire ->
                when (closedAction(wire, active.started, resetAt)) {
                    ClosedAction.Cancel -> wire
                    ClosedAction.Keep -> null
                }
            }
            if (stale != null) {
                // The turn still running on the closed watch is cancelled.
                cancelNow("Watch disconnected. Ask again after reconnecting.")
            }
        }
        mutable.update {
            // Only a selected watch that was speaking drops its speaker and mute state; a packet
            // survives only if it came from the watch.
            if (watch == saved.config.watchId && it.watchSpeaker) {
                it.copy(
                    watchSpeaker = false,
                    watchMuted = false,
                    packet = it.packet?.takeIf { packet -> packet.source == PacketSource.Watch },
                )
            } else {
                it
            }
        }
    }

    suspend fun handshake(watch: String) {
        // Open events for an unselected or empty watch id are ignored, so only the current watch
        // gets the handshake.
        if (watch.isEmpty() || watch != saved.config.watchId) return
        send(
            watch, packet(
                10008u to 1,
                10005u to if (state.value.configured) 1 else 0,
                10007u to 1,
                10010u to 1,
                10011u to 2,
                10021u to if (saved.config.watchAudioExperiment) 1 else 0,
                10025u to if (saved.config.autoReadWatch) 1 else 0,
                10027u to saved.config.autoReadRevision,
                10028u to if (AgentPolicy.config(saved).tools.enabled) 1 else 0,
                10029u to saved.config.toolsRevision,
                10030u to if (toolsAvailable()) 1 else 0,
            )
        )
        // The profile goes in a second packet; its name is cut to 60 with truncateUtf8.
        val profile = saved.agents.profile()
        send(
            watch, packet(
                10031u to 1,
                10035u to if (profile.mode == "host") 1 else 0,
                10034u to profile.id,
                10004u to Providers.truncateUtf8(profile.name, 60),
            )
        )
    }

    fun ask(question: String, accepted: () -> Unit = {}) = launch { begin(question.trim(), "", 0, accepted) }

}
