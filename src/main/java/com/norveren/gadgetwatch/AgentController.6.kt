/*
 * Keeps agent task lists and background-notification settings in step with connected hosts,
 * reading and rewriting saved state only through the injected read and write functions. A task
 * refresh asks every host that has a stored key for its tasks and merges the results into saved
 * state. Toggling notifications saves the flag, then updates scheduling, push registration and the
 * polling loop. Both paths hold backgroundGate, so a refresh and a toggle never interleave.
 * Polling calls reconcileBackground every 15 seconds, and only while running in the foreground.
 */
package com.norveren.gadgetwatch

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.unifiedpush.android.connector.UnifiedPush

/**
 * write takes a transform from the old Saved to the new one; a null backgroundContext skips every
 * platform call (scheduling, UnifiedPush, distributor lookup).
 */
class AgentController(
    private val scope: CoroutineScope,
    val read: () -> Saved,
    val write: suspend (((Saved) -> Saved)) -> Unit,
    private val watchChanged: () -> Unit,
    private val backgroundContext: Context? = null,
    private var backgroundForeground: Boolean = false,
    val backgroundGate: Mutex = Mutex(),
    val hostClient: HostClient = HostClient(),
) : AutoCloseable {
    /**
     * Holds the single polling job, which startPolling reuses while active and
     * setBackgroundNotifications cancels when disabling.
     */
    private var poll: Job? = null

    /** Polls only while in the foreground with background notifications enabled. */
    internal fun startPolling() {
        if (!backgroundForeground || !read().agents.notifications.enabled) return
        if (poll?.isActive == true) return
        poll = scope.launch {
            while (isActive) {
                // Hosts are re-read on each pass, so with none configured the loop just waits and
                // checks again.
                if (read().agents.hosts.isNotEmpty()) {
                    try {
                        reconcileBackground()
                    } catch (error: CancellationException) {
                        // Cancellation must propagate so that cancelling poll ends the loop
                        // instead of being swallowed as a failed check.
                        throw error
                    } catch (_: Exception) {
                        // Keep polling after a failed check.
                    }
                }
                delay(15_000)
            }
        }
    }

    fun refreshTasks(): Job = work {
        refreshTasksNow()
        status("Tasks refreshed.")
    }

    internal suspend fun refreshTasksNow() {
        backgroundGate.withLock {
            read().agents.hosts.forEach { host ->
                val hostKey = read().keys["host:${host.id}"] ?: return@forEach
                // Hosts without a "host:<id>" key were skipped just above.
                val list = hostClient.tasks(
                    hostClient.request(host, hostKey, "/v1/tasks"),
                    host.id
                )
                // Replaces only this host's tasks, then keeps the newest 100 by updatedAt; for
                // example, 80 tasks from other hosts plus 30 new ones give 110, and the 10 oldest
                // are dropped.
                write { saved ->
                    saved.copy(
                        agents = saved.agents.copy(
                            tasks = (saved.agents.tasks
                                .filterNot { task ->
                                    task.hostId == host.id
                                } + list)
                                .sortedByDescending { task -> task.updatedAt }
                                .take(100)
                        )
                    )
                }
            }
            // Runs once, after every host has been merged.
            watchChanged.invoke()
        }
    }

    /** Stores the preference before attempting to register the distributor. */
    fun setBackgroundNotifications(enabled: Boolean): Job = work {
        backgroundGate.withLock {
            write { saved ->
                saved.copy(agents = saved.agents.copy(notifications = saved.agents.notifications.copy(enabled = enabled)))
            }
            backgroundContext?.let { context ->
                BackgroundDelivery.schedule(context, enabled)
                if (!enabled) {
                    UnifiedPush.unregister(context)
                } else if (read().agents.notifications.distributor.isNotBlank()) {
                    registerBackgroundDistributor()
                }
            }
            // startPolling re-reads the enabled flag, which the write above has already stored.
            if (!enabled) {
                poll?.cancel()
                poll = null
            } else startPolling()
            backgroundContext?.let(BackgroundDelivery::wake)
            status(
                if (enabled) {
                    "Background notifications enabled. Android may delay delivery."
                } else {
                    "Background notifications off. Host jobs continue."
                },
            )
        }
    }

    /**
     * Returns an empty list when no context was supplied.
     */
    fun backgroundDistributors(): List<String> =
        backgroundContext?.let(UnifiedPush::getDistributors) ?: emptyList()
}
