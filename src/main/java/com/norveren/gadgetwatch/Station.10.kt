package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.ReceiveResult
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class Station(
  private val watchVoice: PlatformWatchVoice,
  private val voiceChoices: PlatformVoiceChoices,
  private val voicePackages: PlatformVoicePackages,
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val http = HttpClient { install(PlatformHttpPins) }
  private val store = PlatformStore(platformPorts())
  private val link = PlatformWatchTransport()
  private val speech = SpeechOutput()
  private val providers = Providers(http, scope, ::setTtsVolume)
  private var saved = Saved()
  private val mutable = MutableStateFlow(Screen())
  val state: StateFlow<Screen> = mutable.asStateFlow()

  val agents = AgentController(http, store, scope, link, { state.value }, { saved }) {
    saved = it
    refresh("Agent")
  }

  private val audio = WatchAudioSender { watch, id, turn, text, dictionary, final, deadline ->
    watchVoice.sendAnswer(watch, id, turn, text, dictionary, final, deadline) ?: "Voice failed."
  }
  private val phoneSelectedAnswers = mutableSetOf<String>()
  private var autoSettingChanges = 0
  private val deliveries = mutableMapOf<String, Job>()
  private var active: Turn? = null
  private var generation = 0L
  private var audioGeneration = 0L
  private var pendingAudio: WatchAudioSender.Attempt? = null
  private var audioStopReceipt: Pair<WatchAudioSender.Attempt, CompletableDeferred<Unit>>? = null
  private var connectionEpoch = 0L
  private val initialized = CompletableDeferred<Unit>()

  /**
   * Runs handle on the same main dispatcher as scope, so the plain mutable fields below are read
   * and written without locks.
   */
  suspend fun receive(watch: String, data: Map<UInt, PebbleDictionaryItem>): ReceiveResult =
    withContext(Dispatchers.Main.immediate) { handle(watch, data) }

  private suspend fun handle(watch: String, data: Map<UInt, PebbleDictionaryItem>): ReceiveResult {
    try {
      // Commands wait until setup finishes; if setup completed with an error, every message is
      // refused.
      initialized.await()
    } catch (e: Exception) {
      return ReceiveResult.Nack
    }
    // Only the configured watch is served, and only while a host is known. Oversized dictionaries
    // (more than 8 items or 1200 bytes in total) are refused before any parsing.
    if (watch != saved.config.watchId || state.value.host == null) return ReceiveResult.Nack
    if (state.value.watches.none { it.id == watch } || data.size > 8) return ReceiveResult.Nack
    if (data.values.sumOf { it.size } > 1200) return ReceiveResult.Nack
    val id = dataId(data)
    // 0 means no usable audio id. Values outside 1..Int.MAX_VALUE also become 0.
    val audioId = numberOf(data, 10_013u)?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: 0
    // Playback progress reported by the watch for audio already being streamed.
    val played = numberOf(data, 10_024u)?.takeIf { it in 0L until 8192L }
    if (played != null) {
      if (audioId == 0) return ReceiveResult.Nack
      audio.played(watch, id, audioId, played.toInt())
      return ReceiveResult.Ack
    }
    val acknowledged = numberOf(data, 10_018u)?.takeIf { it in 0L..128L }
    if (acknowledged != null) {
      // An acknowledgement must also carry the next offset, in 0 until 8192, or it is refused.
      val next = numberOf(data, 10_022u)?.takeIf { it in 0L until 8192L } ?: return ReceiveResult.Nack
      if (audioId == 0) return ReceiveResult.Nack
      audio.acknowledge(watch, id, audioId, acknowledged.toInt(), next.toInt())
      return ReceiveResult.Ack
    }
    // The watch gave up on a pending reply; stop delivering it.
    if (numberOf(data, 10_006u) == 1L && id > 0) {
      deliveries.remove("$watch:$id")?.cancel()
      return ReceiveResult.Ack
    }
    val peer = "${state.value.host}|$watch"
    val wire = "$peer|$id"
    // Agent commands need a request id, because their replies and errors are keyed by it.
    if (textOf(data, 10_000u)?.startsWith("agent-") == true && id == 0) return ReceiveResult.Nack
    try {
      when (textOf(data, 10_000u)) {
        "speak-watch", "speak-auto", "speak-test" -> {
          val kind = textOf(data, 10_000u)
          val automatic = kind == "speak-auto"
          // A voice test must carry id 0, while reply readings must carry a real id.
          if (audioId == 0 || (kind != "speak-test" && id == 0) || (kind == "speak-test" && id != 0)) return ReceiveResult.Nack
          // A retransmitted request for the attempt already playing or pending is acknowledged
          // without restarting it.
          if (audio.isSame(watch, id, audioId) || pendingAudio == WatchAudioSender.Attempt(watch, id, audioId)) return ReceiveResult.Ack
          val turn = saved.turns.firstOrNull { it.wire == wire && it.state == "ready" }
          val problem = when {
            state.value.listeningSetupSaving || state.value.answerSetupSaving -> "Wait for phone settings to finish saving."
            !saved.config.watchAudioExperiment -> "Enable experimental watch voice in phone Settings, Listening."
            !state.value.watchSpeaker -> "This watch has not reported speaker support. Reopen Dick Tracy Watch."
            automatic && (autoSettingChanges > 0 || !saved.config.autoReadWatch) -> "Automatic reading skipped. Use Watch voice to replay."
            automatic && (turn == null || !turn.autoWatchVoice || turn.autoAudioClaimed || turn.id in phoneSelectedAnswers) -> "Automatic reading skipped. Use Watch voice to replay."
            state.value.busy -> "Wait for your answer before playing audio."
            id > 0 && turn == null -> "This reply is no longer saved. Try Voice test."
            // Audio ids must rise per peer. With a high-water mark of 5 and attempt 7 pending on
            // this watch, id 7 is expired and id 8 is accepted.
            audioId <= maxOf(saved.audioHighWater[peer] ?: 0, pendingAudio?.takeIf { it.watch == watch }?.audio ?: 0) -> "That audio request expired. Try again."
            else -> null
          }
          if (problem != null) {
            send(watch, packet(10_001u to id, 10_013u to audioId, 10_009u to "audio-error", 10_004u to problem))
          } else {
            stopWatchAudio()
            // A newer audio id on the same watch supersedes any stop still awaited for an older
            // attempt, so that wait is released.
            audioStopReceipt?.takeIf { it.first.watch == watch && it.first.audio < audioId }?.second?.complete(Unit)
            // The token lets a later speak or stop that arrives during the suspended save cancel
            // this start.
            audioGeneration += 1
            val token = audioGeneration
            // The epoch is captured so that audio is not started on a connection that dropped and
            // came back while saving.
            val epoch = connectionEpoch
            val attempt = WatchAudioSender.Attempt(watch, id, audioId)
            pendingAudio = attempt
            try {
              change { current ->
                current.copy(
                  turns = if (automatic) current.turns.map { if (it.id == turn?.id) it.copy(autoAudioClaimed = true) else it } else current.turns,
                  audioHighWater = current.audioHighWater + (peer to maxOf(audioId, current.audioHighWater[peer] ?: 0)),
                )
              }
              // If the scope was cancelled during the save, this stops here instead of starting
              // audio.
              currentCoroutineContext().ensureActive()
              // Settings may have changed while saving; an automatic reading is dropped then.
              if (token == audioGeneration && connected(watch, epoch) &&
                (!automatic || (autoSettingChanges == 0 && saved.config.autoReadWatch && turn?.id !in phoneSelectedAnswers))
              ) {
                audio.start(watch, id, audioId, turn?.answer ?: "Your wrist communicator is ready. Ask away.", saved.config, true, state.value.watchAudioBuffer)
              }
            } finally {
              // Only clears its own attempt. A newer request may already have replaced
              // pendingAudio.
              if (pendingAudio == attempt) pendingAudio = null
            }
          }
        }
        "stop-audio" -> {
          val attempt = WatchAudioSender.Attempt(watch, id, audioId)
          if (audioStopReceipt?.first == attempt) audioStopReceipt?.second?.complete(Unit)
          if (audio.isSame(watch, id, audioId) || pendingAudio == attempt) stopAudioLocal()
        }
        "settings" -> mutable.update { it.copy(toolsOpen = true, title = "Answers") }
        "tools-settings" -> mutable.update { it.copy(toolsOpen = true, title = "Tools") }
        "set-tools" -> {
          val enabled = numberOf(data, 10_028u)?.takeIf { it in 0..1 } ?: return ReceiveResult.Nack
          val revision = numberOf(data, 10_029u)?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: return ReceiveResult.Nack
          if (id == 0) return ReceiveResult.Nack
          val message = try {
            // Cancellation is rethrown first so it is not turned into a user message by the
            // generic catch.
            saveToolsSelection(AgentPolicy.config(saved).tools.copy(enabled = enabled == 1L), revision)
          } catch (e: CancellationException) {
            throw e
          } catch (e: ProviderFailure) {
            e.message ?: "Check Tools on the phone."
          } catch (e: Exception) {
            "Could not save tools. Try again."
          }
          refresh(message)
          // The reply reports the saved values, not the requested ones, so the watch learns the
          // real state when saving failed.
          send(watch, packet(10_001u to id, 10_009u to "tools-saved", 10_004u to Providers.truncateUtf8(message, 155), 10_028u to if (AgentPolicy.config(saved).tools.enabled) 1 else 0, 10_029u to saved.config.toolsRevision, 10_030u to if (toolsAvailable()) 1 else 0))
        }
        "set-auto-read" -> {
          val enabled = numberOf(data, 10_025u)?.takeIf { it in 0..1 } ?: return ReceiveResult.Nack
          val revision = numberOf(data, 10_027u)?.takeIf { it in 0..Int.MAX_VALUE }?.toInt() ?: return ReceiveResult.Nack
          if (id == 0) return ReceiveResult.Nack
          saveAutoRead(enabled == 1L, revision)
          handshake(watch)
          send(watch, packet(10_001u to id, 10_009u to "auto-saved", 10_025u to if (saved.config.autoReadWatch) 1 else 0, 10_027u to saved.config.autoReadRevision))
        }
        "cancel" -> {
          if (active?.wire == wire) cancelNow("Cancelled on watch.")
          deliveries.remove("$watch:$id")?.cancel()
        }
        "ready" -> {
          // The buffer size is taken from the watch only within 8000..32000; otherwise it defaults
          // to 8000.
          val buffer = numberOf(data, 10_026u)?.takeIf { it in 8_000..32_000 }?.toInt() ?: 8_000
          mutable.update {
            it.copy(
              listeningReady = numberOf(data, 10_011u) == 2L && numberOf(data, 10_012u) == 1L,
              watchSpeaker = numberOf(data, 10_020u) == 1L,
              watchAudioBuffer = buffer,
            )
          }
          handshake(watch)
        }
        "agent-profiles" -> {
          val pinned = saved.agents.profiles.filter(AgentProfile::pinned).take(5)
          val index = numberOf(data, 10_032u)?.takeIf { it in 0L..4L }?.toInt() ?: return ReceiveResult.Nack
          // With no pinned profiles, only index 0 is accepted and yields a placeholder. With 3
          // pinned, indexes 0..2 are valid.
          if (pinned.isNotEmpty() && index > pinned.lastIndex || pinned.isEmpty() && index != 0) return ReceiveResult.Nack
          val profile = pinned.getOrNull(index)
          send(watch, packet(10_001u to id, 10_009u to "agent-profile", 10_032u to index, 10_033u to pinned.size, 10_034u to (profile?.id ?: ""), 10_035u to if (profile?.mode == "host") 1 else 0, 10_004u to Providers.truncateUtf8(profile?.name ?: "Pin profiles on the phone.", 60)))
        }
        "agent-select" -> {
          val selected = textOf(data, 10_034u)?.takeIf { selected -> saved.agents.profiles.any { it.id == selected && it.pinned } } ?: return ReceiveResult.Nack
          agents.select(selected).join(); handshake(watch)
          send(watch, packet(10_001u to id, 10_009u to "agent-receipt", 10_035u to if (saved.agents.profile().mode == "host") 1 else 0, 10_004u to if (saved.agents.selected == selected) "Profile selected." else "Could not save profile. Check phone."))
        }
        "agent-tasks" -> {
          agents.refreshTasks().join()
          val tasks = saved.agents.tasks.sortedByDescending { it.updatedAt }.take(20)
          val index = numberOf(data, 10_032u)?.takeIf { it in 0L until 20L }?.toInt() ?: return ReceiveResult.Nack
          // The same paging rule applies to tasks: the newest 20 are listed, and index 0 is
          // allowed when there are none.
          if (tasks.isNotEmpty() && index > tasks.lastIndex || tasks.isEmpty() && index != 0) return ReceiveResult.Nack
          val task = tasks.getOrNull(index)
          send(watch, packet(10_001u to id, 10_009u to "agent-task", 10_032u to index, 10_033u to tasks.size, 10_034u to (task?.id ?: ""), 10_036u to (task?.state ?: "empty"), 10_004u to Providers.truncateUtf8(task?.prompt ?: "No tasks yet. Choose a background profile to send one.", 300)))
        }
        "agent-approval" -> {
          val approval = state.value.toolApproval
          val details = approval?.let { "${it.connectionName}: ${it.tool}\n${it.arguments}" }.orEmpty()
          // Arguments go to the watch only when the text fits in 500 bytes. The 10_035 flag tells
          // the watch whether it received them.
          send(watch, packet(10_001u to id, 10_009u to "agent-approval", 10_034u to (approval?.id ?: ""), 10_035u to if (details.toByteArray().size <= 500) 1 else 0, 10_004u to when { approval == null -> "No tool approval waiting."; details.toByteArray().size <= 500 -> details; else -> "Review this tool’s arguments on the phone." }))
        }
        "agent-decide" -> {
          val approval = state.value.toolApproval ?: return ReceiveResult.Nack
          if (approval.id != textOf(data, 10_034u)) return ReceiveResult.Nack
          val details = "${approval.connectionName}: ${approval.tool}\n${approval.arguments}"
          val decision = textOf(data, 10_002u)
          // A decision is accepted only for details small enough to have been shown on the watch.
          // Longer ones must be decided on the phone.
          if (decision !in setOf("once", "deny") || details.toByteArray().size > 500) return ReceiveResult.Nack
          // The non-null assertion holds because the set check above excludes null.
          agents.decide(approval.id, decision!!)
          send(watch, packet(10_001u to id, 10_009u to "agent-receipt", 10_004u to if (decision == "once") "Allowed once." else "Denied."))
        }
        "ask" -> {
          if (id == 0) return ReceiveResult.Nack
          begin(textOf(data, 10_002u).orEmpty(), watch, id)
        }
        "clear" -> {
          if (id == 0) return ReceiveResult.Nack
          // Only a clear newer than the peer's high-water mark starts a new thread. Up to 64
          // claimed wires are kept, so a retransmitted clear still gets "cleared" instead of an
          // error.
          if (id > (saved.highWater[peer] ?: 0)) {
            cancelNow("New conversation.")
            change { current ->
              current.copy(
                thread = UUID.randomUUID().toString(),
                claimed = (current.claimed + wire).takeLast(64),
                highWater = current.highWater + (peer to id),
              )
            }
          }
          if (wire in saved.claimed) send(watch, packet(10_001u to id, 10_009u to "cleared"))
          else error(watch, id, "Request expired. Try again.")
        }
        "continue-phone" -> {
          val turn = saved.turns.firstOrNull { it.wire == wire && it.state == "ready" }
          stopWatchAudio()
          if (turn != null) {
            // Remembering the handoff stops any later automatic watch reading of this answer.
            phoneSelectedAnswers += turn.id
            change { current -> current.copy(turns = current.turns.map { if (it.id == turn.id) it.copy(autoAudioClaimed = true) else it }) }
            mutable.update { it.copy(handoffTurn = turn.id) }
            send(watch, packet(10_001u to id, 10_009u to "handoff", 10_004u to "Open Dick Tracy Watch on phone."))
          } else {
            send(watch, packet(10_001u to id, 10_009u to "handoff", 10_004u to "This reply is no longer saved on the phone."))
          }
        }
        "agent-open", "agent-cancel" -> {
          val task = saved.agents.tasks.firstOrNull { it.id == textOf(data, 10_034u) } ?: return ReceiveResult.Nack
          if (textOf(data, 10_000u) == "agent-cancel") {
            val receipt = agents.cancelTaskFromWatch(task)
            send(watch, packet(10_001u to id, 10_009u to "agent-receipt", 10_004u to receipt))
          } else if (task.state == "ready" && id > 0) {
            val turn = Turn(
              "task:${task.id}", saved.thread, task.updatedAt, task.prompt, "host", task.profileId, null,
              task.result, "ready", null, wire, false, false, null, null, null, null, null, null, "host:${task.hostId}",
            )
            // Replaces any earlier copy of this task's turn and keeps at most the last 200 turns.
            change { current -> current.copy(turns = (current.turns.filter { it.id != turn.id } + turn).takeLast(200)) }
            deliver(watch, id, turn)
          } else send(watch, packet(10_001u to id, 10_009u to "agent-receipt", 10_004u to Providers.truncateUtf8(if (task.state == "needs_input") "Open Tasks on the phone to answer or approve." else "Task: ${task.state}. ${task.error}", 500)))
        }
        else -> return ReceiveResult.Nack
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Failed agent commands that carry an id get an error reply and an Ack. Other failures,
      // including a packet value that is neither String nor Int, are refused with Nack.
      if (textOf(data, 10_000u)?.startsWith("agent-") == true && id > 0) {
        error(watch, id, (e as? ProviderFailure)?.message ?: "Command failed. Check Tasks on the phone before retrying.")
        return ReceiveResult.Ack
      }
      return ReceiveResult.Nack
    }
    return ReceiveResult.Ack
  }

  fun close() {
    generation += 1
    resetProviderCheck()
    retireOutgoing()
    agents.close()
    scope.cancel()
    link.close()
    providers.close()
    http.close()
    speech.close()
  }

  /**
   * Ids outside 1..Int.MAX_VALUE become 0, which the commands treat as having no id.
   */
  private fun dataId(data: Map<UInt, PebbleDictionaryItem>): Int = numberOf(data, 10_001u)
    ?.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt() ?: 0

  private fun textOf(data: Map<UInt, PebbleDictionaryItem>, key: UInt): String? = (data[key] as? PebbleDictionaryItem.Text)?.value

  // Only integer items count as numbers; text and byte items are ignored.
  private fun numberOf(data: Map<UInt, PebbleDictionaryItem>, key: UInt): Long? = data[key]
    ?.takeIf { it !is PebbleDictionaryItem.Text && it !is PebbleDictionaryItem.Bytes }
    ?.value?.toString()?.toLongOrNull()

  /**
   * Only String and Int values are encoded. A Long or any other type throws.
   */
  fun packet(vararg values: Pair<UInt, Any>): Map<UInt, PebbleDictionaryItem> =
    buildMap {
      for ((key, value) in values) {
        put(key, when (value) {
          is String -> PebbleDictionaryItem.Text(value)
          is Int -> PebbleDictionaryItem.Int32(value)
          else -> throw IllegalStateException("Invalid packet")
        })
      }
    }
}
