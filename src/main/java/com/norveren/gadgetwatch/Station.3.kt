package com.norveren.gadgetwatch

import android.Manifest
import android.app.Application
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Station(private val app: Application) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val repository = AppRepository(app)
    internal val runner = AgentRunner(app, repository, scope) { summary, watchId ->
        scope.launch { refresh(summary); handshake(watchId) }
    }
    internal val mutable = MutableStateFlow(Screen())
    internal var saved = repository.load()
    val state = mutable.asStateFlow()
    internal var logJob: Job? = null
    internal var onSettingsSaved: () -> Unit = {}
    internal var voice: VoiceOrb? = null
    private var answerSetupChanges = 0
    // Bumped whenever a running provider check must be ignored or replaced.
    internal var providerCheckGeneration = 0L
    internal var providerCheckJob: Job? = null
    private var toolsSetupChanges = 0

    init { refresh("Ready") }

    private fun refresh(status: String) {
        saved = repository.load()
        val configured = saved.keys.containsKey(saved.config.provider)
        mutable.update {
            it.copy(
                serviceOn = WatchService.isRunning,
                editing = saved.keys.isEmpty(),
                watchLink = StationState.summarizeDevice(saved.watchId),
                configured = configured,
                speechProvider = saved.config.speechProvider,
                hostedVoice = saved.config.hostedVoice,
                safety = agentSafety(saved).getOrElse { error -> error.message },
                agents = saved.agents,
                config = AgentPolicy.config(saved),
                capability = saved.capabilities[saved.config.provider],
                status = status,
                setup = it.setup || !configured
            )
        }
    }

    fun resumeSession() {
        // The current status is kept while editing or viewing a history entry; otherwise the
        // remote pairing status is shown, or "Ready" when it is blank.
        val active = state.value.editing || state.value.historyDetail != null
        refresh(if (active) state.value.status else remotePairingStatus().ifBlank { "Ready" })
        scope.launch { handshake(saved.config.watchId) }
    }

    fun startLog() {
        // Only one collector is kept, so repeated calls do not stack log subscriptions.
        if (logJob != null) return
        logJob = scope.launch { repository.logs().collect { entries -> runCatching { entries.joinToString("\n").ifBlank { "No activity yet." } }.onSuccess { text -> mutable.update { it.copy(command = text) } }.onFailure { error -> mutable.update { it.copy(command = "Could not load activity. Open Activity again. ${error.message.orEmpty()}") } } } }
    }

    fun close() { logJob?.cancel(); scope.cancel(); voice?.close(); runner.close() }

    fun setTab(value: Tab) = mutable.update {
        it.copy(tab = value, runDetail = false, historyDetail = null, providerCheck = ProviderCheckState())
    }

    fun stopSpeaking() { voice?.stop(); scope.launch { handshake(saved.config.watchId) } }

    fun clearConversation() = mutable.update { it.copy(answer = null, answerId = null, showError = false, command = null, status = "Ready", question = "", waitForResult = false, runDetail = false, historyDetail = null) }

    fun accessibilityWarning(): String? {
        val ready = StationState.service(
            Build.VERSION.SDK_INT,
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS),
            app.checkSelfPermission(Manifest.permission.RECORD_AUDIO),
            app.isPackageClaimedExemption(ext.CAR_COMPANION_PACKAGE, "android.permission.ACCESS_NOTIFICATIONS") ||
                app.isPackageClaimedExemption(ext.CAR_COMPANION_PACKAGE, "android.permission.READ_NOTIFICATIONS"),
            app.isSettingsEnabled(App.ACCESSIBILITY, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ).blocked.firstOrNull { it != "Gadget Watch" } ?: return null
        return "Android must approve ${ready}. Settings opens; choose System app or Allow restricted. Then tap Test flow."
    }

    fun checkSavedSetup() = launch {
        // Pressing again while a check runs does nothing.
        if (state.value.providerCheck.running) return@launch
        val unavailable =
            when {
                answerSetupChanges > 0 -> "Wait for your answer setup to finish saving."
                state.value.busy -> "Finish or cancel the current question before checking setup."
                !state.value.configured || saved.config.model.isBlank() -> "Complete setup for the selected answer source before checking."
                else -> null
            }
        if (unavailable != null) {
            mutable.update { it.copy(providerCheck = ProviderCheckState(message = unavailable)) }
            return@launch
        }
        // Tools are turned off for the check, which is why the success message can say no Gadget
        // tools were used.
        val config = AgentPolicy.config(saved).let { it.copy(tools = it.tools.copy(enabled = false)) }
        val tested = saved.keys[config.provider]
        val label =
            ProviderCatalog.find(config.provider)?.label
                ?: config.provider
        val target =
            label + " · " + config.model
        providerCheckGeneration += 1
        val generation = providerCheckGeneration
        mutable.update { it.copy(providerCheck = ProviderCheckState(ProviderCheckPhase.CHECKING, "Checking $target…")) }
        // Started lazily so that providerCheckJob already holds this job before its body runs,
        // letting resetProviderCheck cancel it through that field.
        providerCheckJob = scope.launch(start = CoroutineStart.LAZY) {
            val found = withContext(Dispatchers.IO) {
                runCatching { ProviderClient.checkSetupNow(app, config, tested) { saved.keys[config.provider] } }
            }
            // A cancel or a newer check bumps the generation while this request is in flight, so a
            // late result is dropped here and never overwrites the newer state.
            if (generation != providerCheckGeneration) return@launch
            found.onSuccess {
                mutable.update { state ->
                    state.copy(
                        providerCheck = ProviderCheckState(
                            ProviderCheckPhase.OK,
                            "Success: $target responded. No Gadget tools were used."
                        ),
                        capability = ProviderCapability(
                            "chat",
                            saved.keys[config.provider]?.let { key -> config.provider to key.hashCode() }
                        )
                    )
                }
                // The capability is persisted only if provider, model, endpoint, tools revision
                // and key hash all still match what was tested; any change saved meanwhile leaves
                // the record untouched.
                change { captured ->
                    val captureCurrent = captured.keys[config.provider]?.hashCode()?.let { config.provider to it }
                    if (
                        captured.config.provider == config.provider &&
                        captured.config.model == config.model &&
                        captured.config.endpoint == config.endpoint &&
                        captured.config.toolsRevision == config.toolsRevision &&
                        captureCurrent == tested?.hashCode()?.let { config.provider to it }
                    ) {
                        val capabilities =
                            captured.capabilities +
                                (config.provider to ProviderCapability("chat", captureCurrent))
                        captured.copy(capabilities = capabilities.keepCurrent(captureCurrent))
                    } else {
                        captured
                    }
                }
            }.onFailure { error ->
                mutable.update {
                    it.copy(
                        providerCheck = ProviderCheckState(ProviderCheckPhase.ERROR, error.providerDetail, exactError = true)
                    )
                }
            }
            providerCheckJob = null
        }
        providerCheckJob?.start()
    }

    fun cancelProviderCheck() {
        if (state.value.providerCheck.running) {
            resetProviderCheck(
                ProviderCheckState(
                    ProviderCheckPhase.CANCELLED,
                    "Check cancelled. No automatic retry. A request already sent may still be charged."
                )
            )
        }
    }

    private fun resetProviderCheck(next: ProviderCheckState = ProviderCheckState()) {
        // The generation is bumped before cancelling, so a result that already returned from the
        // IO call is still discarded at the generation check.
        providerCheckGeneration += 1
        providerCheckJob?.cancel()
        providerCheckJob = null
        mutable.update { it.copy(providerCheck = next) }
    }

    fun saveTools(tools: ToolConfig, expectedRevision: Int = state.value.config.toolsRevision) = launch {
        val message = try {
            saveToolsSelection(tools, expectedRevision)
        } catch (failure: ProviderFailure) {
            failure.message ?: "Check the selected tools."
        }
        refresh(message)
        handshake(saved.config.watchId)
    }

    private fun toolsAvailable(config: Config = AgentPolicy.config(saved)): Boolean = runCatching {
        ToolCatalog.validate(config.copy(tools = config.tools.copy(enabled = true)))
        val service = config.tools.searchService
        state.value.configured && (service == "native" || (!config.tools.webSearch && !config.tools.webFetch) || saved.keys[service]?.isNotBlank() == true)
    }.getOrDefault(false)

    private suspend fun saveToolsSelection(tools: ToolConfig, expectedRevision: Int): String {
        // This is a counter rather than a flag, so toolsSaving stays true until every overlapping
        // save has finished.
        toolsSetupChanges++
        mutable.update { it.copy(toolsSaving = true) }
        var stale = false
        try {
            if (saved.config.toolsRevision == expectedRevision && answerSetupChanges == 0) {
                ToolCatalog.validate(AgentPolicy.config(saved).copy(tools = tools))
                // The running question is cancelled only when the saved selection actually differs
                // and the save is not already stale.
                if (AgentPolicy.config(saved).tools != tools) cancelNow("Tools selection changed. Ask again with the saved selection.")
            }
            change { current ->
                if (current.config.toolsRevision != expectedRevision || answerSetupChanges > 0) { stale = true; return@change current }
                val next = AgentPolicy.config(current).copy(tools = tools); ToolCatalog.validate(next)
                // Web search or fetch through a non-native service needs a saved key; the
                // ProviderFailure becomes the status message in saveTools.
                if (tools.enabled && (tools.webSearch || tools.webFetch) && tools.searchService != "native" && current.keys[tools.searchService].isNullOrBlank()) {
                    throw ProviderFailure("Save a key for ${ProviderCatalog.find(tools.searchService)?.label ?: tools.searchService} in Answers before enabling this search service.")
                }
                // An unchanged selection returns early, so the tools revision is not bumped.
                if (AgentPolicy.config(current).tools == tools) return@change current
                val selected = current.agents.profile()
                // With no answer on the selected profile, the new tools go into the top-level
                // config; otherwise the config keeps its values, gets a new revision, and the
                // profile's answer takes the tools.
                val source = if (selected.answer == null) next else current.config
                current.copy(
                    config = source.copy(toolsRevision = nextAutoRevision(current.config.toolsRevision)),
                    providerConfigs = current.providerConfigs + (next.provider to ProviderConfig(next.model, next.endpoint, tools)),
                    agents = current.agents.copy(profiles = current.agents.profiles.map {
                    if (it.id == current.agents.selected && it.answer != null) it.copy(answer = it.answer.copy(tools = tools))
                    else it
                    })
                )
            }
            return if (stale) "Tools settings changed on the phone. Review the current selection."
                else if (AgentPolicy.config(saved).tools.enabled) "Tools saved. ${ToolCatalog.summary(AgentPolicy.config(saved))}."
                else "Tools off. Your selections are kept."
        } finally {
            toolsSetupChanges--
            mutable.update { it.copy(toolsSaving = toolsSetupChanges > 0) }
        }
    }

    fun saveListening(
        voice: String,
        rate: Float,
        watchAudio: Boolean,
        provider: String = saved.config.speechProvider,
        hostedVoice: String = saved.config.hostedVoice,
        key: String = "",
        onSaved: () -> Unit = {}
    ) = scope.launch {
        // Saving is ignored without any message while an answer setup save is pending.
        if (answerSetupChanges > 0) return@launch
        val next = saved.copy(
            config = saved.config.copy(
                speechVoice = voice,
                speechRate = rate,
                watchAudio = watchAudio,
                speechProvider = provider,
                hostedVoice = hostedVoice
            ),
            keys =
                if (ProviderCatalog.find(provider)?.environmentKey == true && key.isNotBlank())
                    saved.keys + (provider to key.trim())
                else saved.keys
        )
        val failure =
            if (provider != "azure") {
                runCatching {
                    ProviderClient.checkHostedSpeechSave(
                        app,
                        provider,
                        key,
                        next.keys.plus(provider to key.trim())[provider]
                    )
                }.exceptionOrNull()
            } else null
        // On failure nothing is stored and onSaved is not called.
        if (failure != null) { mutable.update { it.copy(status = failure.providerDetail, showError = true) }; return@launch }
        change { next }
        refresh("Voice and listening saved.")
        onSaved()
    }

}
