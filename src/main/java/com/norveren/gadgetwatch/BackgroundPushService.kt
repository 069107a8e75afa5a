/*
 * Receives UnifiedPush callbacks for the "default" instance only, and turns each one into a call
 * on the application's AgentController. Every callback passes a suspend block to controller. That
 * method launches the block on a main-thread scope once the station state reports loaded, and
 * falls back to backgroundWake on any non-cancellation failure. The scope lasts until onDestroy
 * cancels it, and cancelling it also ends any pending wait.
 */
package com.norveren.gadgetwatch

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

class BackgroundPushService : PushService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other callbacks' coroutines.
     * Main.immediate runs the block without re-dispatching when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Waits until the station has loaded, then runs the block; on failure falls back to a plain wake.
    private fun controller(block: suspend (AgentController) -> Unit) {
        scope.launch {
            val app = application as GadgetApplication
            try {
                app.station.state.first { it.loaded }
                block(app.station.agents)
            } catch (exception: CancellationException) {
                // Rethrown so that cancellation from onDestroy ends the coroutine instead of
                // triggering the fallback wake.
                throw exception
            } catch (_: Exception) {
                app.station.agents.backgroundWake()
            }
        }
    }

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        if (instance != "default") return
        controller { it.backgroundEndpoint(endpoint) }
    }

    override fun onMessage(message: PushMessage, instance: String) {
        // Messages that BackgroundDelivery.acceptsHint rejects are dropped without waking
        // anything.
        if (instance != "default" || !BackgroundDelivery.acceptsHint(message)) return
        controller { it.backgroundWake() }
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        if (instance != "default") return
        controller {
            it.backgroundRegistrationLost(
                "Push registration failed; periodic reconciliation remains available.",
            )
        }
    }

    override fun onUnregistered(instance: String) {
        if (instance != "default") return
        controller {
            it.backgroundRegistrationLost("Push distributor unregistered; select a distributor again.")
        }
    }

    override fun onTempUnavailable(instance: String) {
        if (instance != "default") return
        controller { it.backgroundWake() }
    }

    override fun onDestroy() {
        // Cancelling before super also stops any coroutine still waiting for the station to load.
        scope.cancel()
        super.onDestroy()
    }
}
