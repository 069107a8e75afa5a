package com.norveren.gadgetwatch

import com.norveren.localmodels.LocalModelPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Station(
    private val scope: CoroutineScope,
    private val localReady: StateFlow<Set<String>>,
    private val selectLocalSource: (String) -> Unit
) {
    private var answerSetupChanges = 0
    private val gate = Mutex()
    internal lateinit var saved: Saved
    internal val mutable = MutableStateFlow(Screen())
    val state: StateFlow<Screen> = mutable
    private val initialized = CompletableDeferred<Unit>()

    private fun refresh(message: String? = null) {
        mutable.update { screen ->
            val config = AgentPolicy.config(saved)
            // A host agent needs a known host; otherwise the provider needs a ready local model or a key.
            val keyReady = if (saved.agents.profile().mode == "host") {
                saved.agents.hosts.any { it.id == saved.agents.profile().hostId }
            } else {
                // A blank agent provider falls back to the main config's provider.
                val provider = saved.agents.profile().provider.ifBlank { saved.config.provider }
                provider in localReady.value ||
                    (provider !in LocalModelPolicy.providers && !saved.keys[provider].isNullOrBlank())
            }
            // The live config replaces any stored entry for the active provider.
            val providerConfigs = saved.providerConfigs + (saved.config.provider to
                ProviderConfig(saved.config.model, saved.config.endpoint, saved.config.tools))
            // Keys with a ':' belong to other entries, not to providers.
            val configuredProviders = saved.keys.filterValues { it.isNotBlank() }.keys
                .filter { !it.contains(':') }
                .toSet() - LocalModelPolicy.providers + localReady.value
            screen.copy(
                ready = true,
                config = config,
                keyReady = keyReady,
                turns = saved.turns,
                thread = saved.thread,
                status = message ?: screen.status,
                providerConfigs = providerConfigs,
                configuredProviders = configuredProviders,
                agents = saved.agents
            )
        }
    }

    internal suspend fun change(block: (Saved) -> Saved) {
        // Changes run one at a time; each block sees the result of the one before.
        gate.withLock {
            // The update finishes even if the caller is cancelled.
            withContext(NonCancellable) {
                saved = block(saved)
            }
        }
    }

    private fun launch(block: suspend () -> Unit): Job = scope.launch {
        try {
            // Waits until setup is done, so `saved` is assigned before any change reads it.
            initialized.await()
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled job is not reported as a failed save.
            throw e
        } catch (e: Exception) {
            mutable.update { it.copy(status = "Could not save this change. Try again.") }
        }
    }

    fun saveConfig(config: Config, key: String, removeKey: Boolean = false): Job = launch {
        // Counts overlapping saves; `setupSaving` stays true and the provider check is not reset
        // until the last one finishes.
        answerSetupChanges++
        resetProviderCheck()
        mutable.update { it.copy(setupSaving = true) }
        try {
            cancelNow("Settings changed. Ask again when ready.")
            change {
                // The same provider keeps its current tools; another provider takes its stored
                // tools, or defaults if it has none.
                val tools = if (config.provider == AgentPolicy.config(it).provider) {
                    AgentPolicy.config(it).tools
                } else {
                    it.providerConfigs[config.provider]?.tools ?: ToolConfig()
                }
                // Input is trimmed before comparing because stored values are saved trimmed.
                val changed = config.provider != it.config.provider ||
                    config.model.trim() != it.config.model ||
                    config.endpoint.trim() != it.config.endpoint
                val nextConfig = it.config.copy(
                    provider = config.provider,
                    model = config.model.trim(),
                    endpoint = config.endpoint.trim(),
                    anthropicWorkspace = config.anthropicWorkspace.trim(),
                    tools = tools,
                    toolsRevision = if (changed) nextAutoRevision(it.config.toolsRevision) else it.config.toolsRevision
                )
                // The selected agent follows the new provider when it has its own answer setup.
                val profiles = it.agents.profiles.map { profile ->
                    if (profile.id == it.agents.selected && profile.answer != null) {
                        profile.copy(
                            answer = ProviderConfig(config.model.trim(), config.endpoint.trim(), tools),
                            provider = config.provider
                        )
                    } else {
                        profile
                    }
                }
                val agents = it.agents.copy(profiles = profiles)
                // Stores the outgoing provider's current setup before switching, so switching back
                // restores it; the new provider's entry is added last and wins when both are the
                // same.
                val providerConfigs = it.providerConfigs +
                    (it.config.provider to ProviderConfig(it.config.model, it.config.endpoint, it.config.tools)) +
                    (config.provider to ProviderConfig(config.model.trim(), config.endpoint.trim(), tools))
                it.copy(
                    config = nextConfig,
                    keys = when {
                        // `removeKey` wins over a key given in the same call.
                        removeKey -> it.keys - config.provider
                        key.isNotBlank() -> it.keys + (config.provider to key.trim())
                        else -> it.keys
                    },
                    providerConfigs = providerConfigs,
                    agents = agents
                )
            }
            // Reads `saved` after the change so it uses the committed provider.
            selectLocalSource(saved.config.provider)
            refresh("Settings saved.")
            handshake(config.watchId)
        } finally {
            // Runs in `finally`, so a failed save still lowers the count and clears `setupSaving`.
            answerSetupChanges--
            if (answerSetupChanges == 0) resetProviderCheck()
            mutable.update { it.copy(setupSaving = answerSetupChanges > 0) }
        }
    }
}
