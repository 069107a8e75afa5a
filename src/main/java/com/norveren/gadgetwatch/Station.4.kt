package com.norveren.gadgetwatch

import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class Station {
    val speech: SpeechOutput
    private val mutable: MutableStateFlow<Screen>
    private val state: StateFlow<Screen>
    private var answerSetupChanges = 0
    private var pendingAudio: WatchAudioSender.Attempt? = null
    private var audioStopReceipt: Pair<WatchAudioSender.Attempt, CompletableDeferred<Unit>>? = null
    private var phonePlaybackJob: Job? = null
    private var destinationGeneration = 0L
    private var autoSettingChanges = 0
    private var audioGeneration = 0L
    private var saved: Saved
    private val scope: CoroutineScope
    private val phoneSelectedAnswers: MutableSet<String>
    private val audio: WatchAudioSender

    fun saveListening(voice: String, rate: Float, watchAudio: Boolean, provider: String, hostedVoice: String, key: String, onSaved: () -> Unit) = launch {
        stopWatchAudio()
        speech.stop()
        // Any non-blank key for a hosted provider counts as a change, even if it equals the stored
        // one.
        val keyChanged = provider != "android" && key.isNotBlank()
        if (keyChanged) {
            answerSetupChanges += 1
            resetProviderCheck()
        }
        // A counter rather than a flag keeps answerSetupSaving true until the last of several
        // overlapping key saves finishes.
        mutable.update { it.copy(answerSetupSaving = answerSetupChanges > 0, listeningSetupSaving = true) }
        try {
            require(SpeechCatalog.find(provider) != null && rate.isFinite())
            require(SpeechCatalog.validVoice(provider, hostedVoice))
            // The rate is clamped to 0.7–1.3. The revision is bumped only when turning watch audio
            // off also forces auto-read off, so stale auto-read saves no longer match.
            change { it.copy(config = it.config.copy(speechProvider = provider, hostedVoice = hostedVoice, voice = voice, speechRate = rate.coerceIn(0.7f, 1.3f), watchAudioExperiment = watchAudio, autoReadWatch = watchAudio && it.config.autoReadWatch, autoReadRevision = if (watchAudio || !it.config.autoReadWatch) it.config.autoReadRevision else nextAutoRevision(it.config.autoReadRevision)), keys = if (keyChanged) it.keys + (provider to key.trim()) else it.keys) }
            stopWatchAudio()
            speech.stop()
            speech.configure(saved.config)
            refresh("Listening settings saved.")
            onSaved()
            handshake(saved.config.watchId)
        } catch (error: Throwable) {
            if (keyChanged) {
                answerSetupChanges -= 1
                resetProviderCheck()
            }
            mutable.update { it.copy(answerSetupSaving = answerSetupChanges > 0, listeningSetupSaving = false) }
            throw error
        }
        if (keyChanged) {
            answerSetupChanges -= 1
            resetProviderCheck()
        }
        mutable.update { it.copy(answerSetupSaving = answerSetupChanges > 0, listeningSetupSaving = false) }
    }

    fun setAutoReadWatch(enabled: Boolean) = launch {
        saveAutoRead(enabled)
        handshake(saved.config.watchId)
    }

    /**
     * Wraps to 1 instead of overflowing, e.g. Int.MAX_VALUE becomes 1, never 0 or negative.
     */
    private fun nextAutoRevision(value: Int): Int = if (value == Int.MAX_VALUE) 1 else value + 1

    // When an expected revision is given and no longer matches, the saved settings stay as they are.
    private suspend fun saveAutoRead(enabled: Boolean, expectedVersion: Int? = null) {
        autoSettingChanges += 1
        try {
            // Audio is stopped early only when the revision still matches, and stopped again once
            // the change is actually applied.
            if (!enabled) if (expectedVersion == null || expectedVersion == saved.config.autoReadRevision) stopWatchAudio()
            var changed = false
            change {
                if (expectedVersion == null || expectedVersion == it.config.autoReadRevision) {
                    changed = true
                    it.copy(config = it.config.copy(autoReadWatch = enabled, watchAudioExperiment = enabled || it.config.watchAudioExperiment, autoReadRevision = nextAutoRevision(it.config.autoReadRevision)))
                } else it
            }
            if (changed && !enabled) stopWatchAudio()
            refresh(if (saved.config.autoReadWatch) "New watch replies will read aloud on the watch." else "Automatic watch reading is off. Manual Watch voice is available.")
        } finally { autoSettingChanges -= 1 }
    }

    /**
     * Playback requests are ignored while either setup is being saved.
     */
    fun listen(turn: Turn) { if (!state.value.listeningSetupSaving && !state.value.answerSetupSaving) { phoneSelectedAnswers += turn.id; playOnPhone(turn.answer, turn.id, saved.config, turn) } }

    private fun playOnPhone(text: String, id: String, config: Config, turn: Turn? = null) {
        stopPhonePlayback()
        // Every phone or watch stop bumps destinationGeneration, so a job still waiting on the
        // snapshot lookup stays silent once a newer stop has happened.
        val generation = destinationGeneration
        phonePlaybackJob = launch {
            if (turn != null) {
                val snapshot = repository.turnSessionSnapshot(turn.id)
                // Speaks only if the stored turn still equals the requested one.
                if (snapshot?.first == turn && generation == destinationGeneration) speech.speakOnPhone(text, id, config, snapshot.second)
            } else if (generation == destinationGeneration) speech.speakOnPhone(text, id, config, "")
        }
    }

    fun stopPhonePlayback() { destinationGeneration += 1L; phonePlaybackJob?.cancel(); phonePlaybackJob = null; speech.stopPhone() }
    fun testVoice(voice: String = saved.config.voice, rate: Float = saved.config.speechRate, provider: String = saved.config.speechProvider, hostedVoice: String = saved.config.hostedVoice) {
        if (!state.value.listeningSetupSaving && !state.value.answerSetupSaving) playOnPhone("Your wrist communicator is ready. Ask away.", "voice-test", saved.config.copy(voice = voice, speechRate = rate, speechProvider = provider, hostedVoice = hostedVoice))
    }

    /**
     * Prefers the sender's running attempt and falls back to the one not yet handed over.
     */
    private fun stopAudioLocal(): WatchAudioSender.Attempt? { audioGeneration += 1L; val local = pendingAudio; pendingAudio = null; return audio.stop() ?: local }
    private fun audioStopped(attempt: WatchAudioSender.Attempt): Map<UInt, PebbleDictionaryItem> = packet(10001u to attempt.request, 10013u to attempt.audio, 10009u to "audio-error", 10004u to "Playback stopped on phone.")

    // Stopping the same attempt again reuses its pending receipt.
    private fun rememberStop(attempt: WatchAudioSender.Attempt): CompletableDeferred<Unit> {
        if (audioStopReceipt?.first == attempt) return audioStopReceipt!!.second
        return CompletableDeferred<Unit>().also { deferred ->
            audioStopReceipt = attempt to deferred
            // If the scope is cancelled while waiting, the receipt is cancelled too, so anyone
            // awaiting it does not hang.
            scope.launch {
                try {
                    deferred.await()
                } catch (error: CancellationException) {
                    deferred.cancel(error)
                    throw error
                }
            }
        }
    }
    /**
     * The stop packet goes to the watch only when there was an attempt to stop.
     */
    fun stopWatchAudio() { destinationGeneration += 1L; stopAudioLocal()?.let { rememberStop(it); send(it.watch, audioStopped(it)) } }
}
