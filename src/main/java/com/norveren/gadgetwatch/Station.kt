package com.norveren.gadgetwatch

import android.content.Context
import com.norveren.localmodels.LocalModels
import com.norveren.publicdata.SignalOutdoorClient
import com.norveren.publicdata.SignalPlace
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class Station(
    private val store: SavedStore,
    transportFactory: (CoroutineScope, Station) -> WatchTransport,
    private val http: HttpClient,
    speech: SpeechOutput = UnavailableSpeech(),
    speechFactory: ((Secrets) -> SpeechOutput)? = null,
    private val localAnswer: (suspend (String, List<Pair<String, String>>) -> String)? = null,
    private val localReady: StateFlow<Set<String>> = MutableStateFlow(emptySet()),
    private val selectLocalSource: (String) -> Unit = {},
    private val appContext: Context? = null,
) {
    constructor(
        context: Context,
        transport: HttpClient = HttpClient(OkHttp),
    ) : this(
        store = ProtectedStore(context),
        transportFactory = { scope, station -> WatchLink(context, scope, station) },
        http = transport,
        speechFactory = { secrets -> SelectedSpeech(context, HostedSpeechClient(transport, secrets)) },
        localAnswer = LocalModels.get(context)::answer,
        localReady = LocalModels.get(context).ready,
        selectLocalSource = LocalModels.get(context)::select,
        appContext = context.applicationContext,
    )

    // SupervisorJob keeps one failed child from cancelling the other work in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val outgoing = mutableSetOf<Job>()
    private val gate = Mutex()
    private val sendGate = Mutex()
    private var saved: Saved = Saved()
    private var active: Turn? = null
    private var generation = 0L
    private var autoSettingChanges = 0
    private var answerSetupChanges = 0
    private var toolsSetupChanges = 0
    private var operation: Job? = null
    private var providerCheckJob: Job? = null
    private var providerCheckGeneration = 0L
    private var destinationGeneration = 0L
    private var audioGeneration = 0L
    private var connectionEpoch = 0L
    private val secrets = object : Secrets {
        override suspend fun get(provider: String): String? = saved.keys[provider]
        override suspend fun put(provider: String, key: String) = Unit
    }
    // A given speechFactory takes precedence over the speech argument.
    val speech: SpeechOutput = speechFactory?.invoke(secrets) ?: speech
    private val mutable = MutableStateFlow(Screen())
    val state = mutable.asStateFlow()
    private val initialized = CompletableDeferred<Unit>()
    private val phoneSelectedAnswers = mutableSetOf<String>()
    private val deliveries = mutableMapOf<String, Job>()
    // This runs while the object is still being built, so fields declared below it, such as audio,
    // providers and agents, are still null here. The factory must not reach them through the
    // passed station.
    val link = transportFactory(scope, this)
    private var pendingAudio: WatchAudioSender.Attempt? = null
    private var audioStopReceipt: Pair<WatchAudioSender.Attempt, CompletableDeferred<Unit>>? = null
    private val audio = WatchAudioSender(
        scope = scope,
        speech = this.speech,
        send = { watch, data -> transmit(watch, data, connectionEpoch) },
        commandReceipt = ::rememberStop,
        fail = { message -> mutable.update { it.copy(audioMessage = message) } },
    )
    private val providers = Providers(
        http,
        secrets,
        localAnswer = localAnswer,
    )
    val agents = AgentController(
        scope = scope,
        http = http,
        saved = { saved },
        change = ::change,
        update = { reduce -> mutable.update(reduce) },
        publishCurrent = { launch { providers.publishAgents() } },
        appContext = appContext,
    )
    private var phonePlaybackJob: Job? = null

    // A fresh client is made for each search and closed even when the search throws or is
    // cancelled.
    suspend fun searchOutsidePlaces(query: String): List<SignalPlace> =
        SignalOutdoorClient(http).let { api ->
            try {
                api.searchPlaces(query)
            } finally {
                api.close()
            }
        }

    fun start() {
        scope.launch {
            val loaded = try {
                store.load()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                mutable.update {
                    it.copy(
                        error = "Protected storage could not open. Close and reopen the app. Your data has not been replaced.",
                    )
                }
                // Anyone awaiting initialized gets this failure instead of waiting forever.
                initialized.completeExceptionally(
                    IllegalStateException("Protected storage unavailable"),
                )
                // Nothing below runs without loaded data, so the link is never started in this
                // case.
                return@launch
            }
            try {
                change { Conversation.recover(ProviderCatalog.refreshDefaults(loaded)) }
                speech.configure(saved.config)
                selectLocalSource(saved.config.provider)
                agents.loaded()
                refresh("Ready when you are.")
                initialized.complete(Unit)
                link.start()
                // Collecting a StateFlow never completes normally, so this coroutine stays here
                // until the scope is cancelled. That is why initialized and link.start come before
                // it.
                localReady.collect { value ->
                    if (value == saved.localReady) return@collect
                    change { it.copy(localReady = value) }
                    this@Station.launch { providers.publishAgents() }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                mutable.update {
                    it.copy(
                        error = "Protected storage could not open. Close and reopen the app. Your data has not been replaced.",
                    )
                }
                initialized.completeExceptionally(
                    IllegalStateException("Protected storage unavailable"),
                )
            }
        }
    }
}
