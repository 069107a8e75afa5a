/*
 * Holds the main screen's state as a StateFlow and the actions that change it. refresh reloads the
 * saved data from AppRepository and copies it into the screen, and most actions end with it or
 * with a status update. Coroutines run on a main-thread scope with a SupervisorJob, and
 * AgentRunner reports back through a callback that refreshes the screen and then performs a
 * handshake with the watch it names.
 */
package com.norveren.gadgetwatch

import android.Manifest
import android.app.Application
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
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
    /**
     * The refresh and the handshake run in order inside one coroutine.
     */
    internal val runner = AgentRunner(app, repository, scope) { summary, watchId ->
        scope.launch { refresh(summary); handshake(watchId) }
    }
    internal val mutable = MutableStateFlow(Screen())
    /**
     * A snapshot of the stored data, replaced by each refresh; saveListening builds its next
     * version from it.
     */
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

    /**
     * Runs after every field above is set, so the screen starts from the stored data with status
     * "Ready".
     */
    init { refresh("Ready") }

    private fun refresh(status: String) {
        saved = repository.load()
        // Configured means a key is saved under the current provider's id.
        val configured = saved.keys.containsKey(saved.config.provider)
        // setup is ORed with its previous value, so refresh can turn it on but never off.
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
        // For example, outside editing and with an empty pairing status, the status becomes
        // "Ready".
        refresh(if (active) state.value.status else remotePairingStatus().ifBlank { "Ready" })
        scope.launch { handshake(saved.config.watchId) }
    }

    fun startLog() {
        // Only one collector is kept, so repeated calls do not stack log subscriptions.
        if (logJob != null) return
        // runCatching covers only turning one emission into text; an empty list shows "No activity
        // yet.".
        logJob = scope.launch { repository.logs().collect { entries -> runCatching { entries.joinToString("\n").ifBlank { "No activity yet." } }.onSuccess { text -> mutable.update { it.copy(command = text) } }.onFailure { error -> mutable.update { it.copy(command = "Could not load activity. Open Activity again. ${error.message.orEmpty()}") } } } }
    }

    fun close() { logJob?.cancel(); scope.cancel(); voice?.close(); runner.close() }

    fun setTab(value: Tab) = mutable.update {
        // Switching tabs also closes run and history details and resets the provider check.
        it.copy(tab = value, runDetail = false, historyDetail = null, providerCheck = ProviderCheckState())
    }

    fun stopSpeaking() { voice?.stop(); scope.launch { handshake(saved.config.watchId) } }

    fun clearConversation() = mutable.update { it.copy(answer = null, answerId = null, showError = false, command = null, status = "Ready", question = "", waitForResult = false, runDetail = false, historyDetail = null) }

    fun accessibilityWarning(): String? {
        // The first blocked name other than "Gadget Watch" is reported; when no other name is
        // blocked, the method returns null.
        val blocked = StationState.service(
            Build.VERSION.SDK_INT,
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS),
            app.checkSelfPermission(Manifest.permission.RECORD_AUDIO),
            app.isPackageClaimedExemption(ext.CAR_COMPANION_PACKAGE, "android.permission.ACCESS_NOTIFICATIONS") ||
                app.isPackageClaimedExemption(ext.CAR_COMPANION_PACKAGE, "android.permission.READ_NOTIFICATIONS"),
            app.isSettingsEnabled(App.ACCESSIBILITY, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ).blocked.firstOrNull { it != "Gadget Watch" } ?: return null
        return "Android must approve ${blocked}. Settings opens; choose System app or Allow restricted. Then tap Test flow."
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
        // A key is added, trimmed, only for a provider whose catalog entry has environmentKey set
        // and when the typed key is not blank.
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
        // The "azure" provider skips this check; the others receive the typed key and either its
        // trimmed form or the stored key.
        val failure =
            if (provider != "azure") {
                runCatching {
                    ProviderClient.checkHostedSpeechSave(
                        app,
                        provider,
                        key,
                        key.trim().ifBlank { next.keys[provider] }
                    )
                }.exceptionOrNull()
            } else null
        // On failure nothing is stored and onSaved is not called.
        if (failure != null) { mutable.update { it.copy(status = failure.providerDetail, showError = true) }; return@launch }
        change { next }
        // onSaved runs only after refresh has reloaded the new data.
        refresh("Voice and listening saved.")
        onSaved()
    }

}
