/*
 * Speaks through Android's TextToSpeech. The engine starts under a SpeechEngineSession generation,
 * so a late callback from a replaced engine is ignored (runIfCurrent). play reads a reply aloud
 * through playNext; preview and watchAudio write the speech to a WAV file and turn it into watch
 * samples. A lost audio focus stops phone playback (focusStop).
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Phone playback and watch synthesis share one engine; token and mutable are internal so
 * SelectedSpeech can take part in the same newest-request rule and state.
 */
class AndroidSpeech(private val context: Context) : SpeechOutput {
    /**
     * Engine callbacks and focus changes are moved onto this main-thread scope before they touch
     * fields or state.
     */
    private val scope = MainScope()
    internal val session = SpeechEngineSession()
    internal val mutable = MutableStateFlow(SpeechState())
    override val state = mutable.asStateFlow()
    internal val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Every audio focus loss code, whether permanent, transient or with ducking, is negative, so
     * any loss stops phone playback.
     */
    internal val focus: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setOnAudioFocusChangeListener { change -> if (change < 0) scope.launch { focusStop() } }
        .build()
    internal var engine: TextToSpeech? = null
    // The newest playback request; only it may change the shared state when it ends.
    internal var token = 0L
    internal var phoneJob: Job? = null
    /**
     * Empty until started succeeds; prepare picks the saved voice from this ordered list.
     */
    private var installed = emptyList<InstalledSpeechVoice>()
    /**
     * Keyed by utterance id: the callback to run when speech starts and the deferred that finishes
     * on done or error; utterance adds and removes entries while the progress listener reads them.
     */
    private val pending = ConcurrentHashMap<String, Pair<() -> Unit, CompletableDeferred<Unit>>>()

    /**
     * The user's default engine package, possibly null; needsRestart compares it with the one
     * recorded at the last successful start.
     */
    private fun systemEngine(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)

    private fun begin() {
        val generation = session.begin()
        engine?.shutdown()
        // State shows not ready before the old engine is replaced, so nothing treats the engine as
        // usable during the swap.
        mutable.update { it.copy(ready = false, initializing = true) }
        // started runs as a new coroutine instead of inside the callback, and it reaches the
        // engine through the field.
        engine = TextToSpeech(context) { status -> scope.launch { runIfCurrent(generation) { started(generation, status) } } }
    }

    private fun started(generation: Long, status: Int) {
        // A null engine means close ran before this start finished, so nothing is set up.
        val current = engine ?: return
        if (status != TextToSpeech.SUCCESS) {
            session.fail(generation, SpeechFailure(SpeechPolicy.error(status)))
            mutable.update { it.copy(ready = false, initializing = false, status = SpeechPolicy.error(status)) }
            return
        }
        current.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Ids not in pending, such as ones already removed after a timeout, are ignored.
            override fun onStart(utteranceId: String) { pending[utteranceId]?.first?.invoke() }
            override fun onDone(utteranceId: String) { pending[utteranceId]?.second?.complete(Unit) }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = onError(utteranceId, TextToSpeech.ERROR)
            override fun onError(utteranceId: String, errorCode: Int) {
                pending[utteranceId]?.second?.completeExceptionally(SpeechFailure(SpeechPolicy.error(errorCode)))
            }
        })
        // Voices that need a network connection are dropped, so only installed voices are offered.
        installed = SpeechPolicy.order(
            current.voices.orEmpty().filterNot { it.isNetworkConnectionRequired }.map { InstalledSpeechVoice(it.name, it.locale) },
            current.defaultVoice?.name,
            Locale.getDefault(),
        )
        session.complete(generation, systemEngine())
        // Labels join the locale name and the voice id, so a voice "x" in Locale.US reads "English
        // (United States) · x" in an English locale.
        mutable.update { state ->
            state.copy(ready = true, initializing = false, status = "", voices = installed.map { SpeechVoice(it.id, "${it.locale.displayName} · ${it.id}") })
        }
    }

    override fun configure(config: Config) {
        // The config is not read; a restart happens only when the session asks for one given the
        // current system engine.
        if (session.needsRestart(systemEngine())) begin()
    }

    /** The started engine with the saved voice and speed applied. */
    internal suspend fun prepare(config: Config): TextToSpeech {
        configure(config)
        // Waits up to 15 seconds for startup and throws a timeout when it takes longer.
        withTimeout(15_000) { session.initialized.await() }
        val current = checkNotNull(engine)
        // The voice changes only when choose returns an id that the engine still lists; otherwise
        // its current voice stays.
        SpeechPolicy.choose(installed, config.voice)?.let { id -> current.voices?.firstOrNull { it.name == id }?.let(current::setVoice) }
        current.setSpeechRate(config.speechRate)
        return current
    }

    /** Runs one request on the engine and waits until it is done; started runs when it begins. */
    internal suspend fun utterance(started: () -> Unit = {}, block: (String) -> Int) {
        val id = UUID.randomUUID().toString()
        val done = CompletableDeferred<Unit>()
        // Registered before block runs, so an onStart that arrives before block returns still
        // finds it.
        pending[id] = started to done
        try {
            // Any engine return code other than SUCCESS becomes a generic speech failure without
            // waiting.
            if (block(id) != TextToSpeech.SUCCESS) throw SpeechFailure(SpeechPolicy.error(TextToSpeech.ERROR))
            withTimeout(360_000) { done.await() }
        } finally {
            // Removed after success, failure, timeout or cancellation alike, so later callbacks
            // for this id do nothing.
            pending.remove(id)
        }
    }

    override fun play(text: String, id: String, config: Config) {
        // playNext gets this number to compare with token when it finishes.
        val mine = ++token
        phoneJob?.cancel()
        mutable.update { it.copy(active = id) }
        phoneJob = scope.launch { playNext(text, config, mine, id) }
    }

    override suspend fun preview(text: String, config: Config): ByteArray {
        val file = File.createTempFile("preview", ".wav", context.cacheDir)
        try {
            speakPreview(prepare(config), text, file)
            return readPreviewPcm(file)
        } finally {
            file.delete()
        }
    }

    /**
     * Each chunk overwrites the same file before it is read, and prepare runs per chunk so voice
     * and speed are applied again after any restart.
     */
    override fun watchAudio(text: String, config: Config): Flow<ByteArray> = flow {
        val file = File.createTempFile("watch", ".wav", context.cacheDir)
        try {
            for (chunk in SpokenText.chunks(text)) {
                val current = prepare(config)
                utterance { id -> current.synthesizeToFile(chunk, Bundle(), file, id) }
                emit(AudioPcm.fromWave(file.readBytes(), preview = false))
            }
        } finally {
            file.delete()
        }
    }

    override fun stopPhone() {
        phoneJob?.cancel()
    }

    override fun stop() {
        stopPhone()
        // Stopping the engine also interrupts synthesis to a file, not just phone playback.
        engine?.stop()
    }

    override fun close() {
        session.close()
        stop()
        engine?.shutdown()
        engine = null
        scope.cancel()
    }
}
