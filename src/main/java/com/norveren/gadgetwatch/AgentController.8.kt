/*
 * Keeps each paired host's push registration and event cursor in step with the locally saved
 * notification settings, and records each host's outcome back into saved state. State is read
 * through read and changed only through write, which takes a transform from the old Saved to the
 * new one. For each host the push registration is reconciled first. Then, if notifications are
 * enabled, events and tasks are fetched, the cursor is advanced, and unactivated tasks that carry
 * a notification are shown through BackgroundDelivery. Failures are recorded per host and do not
 * stop the remaining hosts.
 */
package com.norveren.gadgetwatch

import android.content.Context
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Host authorization keys are looked up in Saved.keys under "host:" followed by the host id. When
 * backgroundContext is null, tasks are still synced but nothing is shown.
 */
class AgentController(
    private val read: () -> Saved,
    private val write: suspend ((Saved) -> Saved) -> Unit,
    private val hostClient: HostClient,
    private val watchChanged: () -> Unit = {},
    private val backgroundContext: Context? = null,
) : AutoCloseable {
    // Allows one reconciliation at a time, so two runs cannot interleave their writes to the same
    // host entries.
    private val backgroundGate = Mutex()
    private var poll: Job? = null

    /**
     * Reconciles push registration and event sync for every paired host.
     * Returns false when any host failed, true otherwise.
     */
    suspend fun reconcileBackground(skipWhenForegroundPolling: Boolean): Boolean {
        backgroundGate.withLock {
            // When a foreground poll job is active, this run is skipped and reported as success,
            // since the return value signals only failures.
            if (skipWhenForegroundPolling && poll?.isActive == true) return true
            // Starts true and is cleared by any host failure, so one failing host makes the whole
            // run return false.
            var changed = true
            read().agents.hosts.forEach { host ->
                val key = read().keys["host:${host.id}"]
                try {
                    // Thrown into the outer catch, so a missing key marks the host's sync status
                    // failed and skips both the push and event steps.
                    if (key.isNullOrBlank()) throw ProviderFailure("Host authorization is missing. Pair again.")
                    val config = read().agents.notifications
                    val desiredPush = when {
                        // An empty target means unregister. For example, disabling notifications
                        // turns a stored digest into a DELETE, followed by removing the host's
                        // entry.
                        !config.enabled || config.endpoint.isEmpty() -> ""
                        else -> AgentPolicy.digest("${config.endpoint}\n${config.publicKey}\n${config.auth}")
                    }

                    try {
                        // A host with no recorded registration compares as empty, so nothing is
                        // sent when push is off and was never registered.
                        val shownPush = config.registered[host.id].orEmpty()

                        if (desiredPush != shownPush) {
                            if (desiredPush.isEmpty()) {
                                hostClient.request(host, key, "/v1/push", method = HttpMethod.Delete)
                            } else {
                                // The pending marker is saved before the request. A POST that
                                // throws leaves pending rather than the old digest, and the next
                                // run compares against that value.
                                write {
                                    it.copy(
                                        agents = it.agents.copy(
                                            notifications = it.agents.notifications.copy(
                                                registered = it.agents.notifications.registered + (host.id to "pending"),
                                            ),
                                        ),
                                    )
                                }
                                hostClient.request(
                                    host,
                                    key,
                                    "/v1/push",
                                    buildJsonObject {
                                        put("endpoint", config.endpoint)
                                        put("enabled", true)
                                        put("contentEncoding", "aes128gcm")
                                        put(
                                            "keys",
                                            buildJsonObject {
                                                put("p256dh", config.publicKey)
                                                put("auth", config.auth)
                                            },
                                        )
                                    },
                                )
                            }
                            // Only reached when the request did not throw, so the stored digest
                            // reflects a request that completed.
                            write {
                                it.copy(
                                    agents = it.agents.copy(
                                        notifications = it.agents.notifications.copy(
                                            registered = if (desiredPush.isEmpty()) {
                                                it.agents.notifications.registered - host.id
                                            } else {
                                                it.agents.notifications.registered + (host.id to desiredPush)
                                            },
                                        ),
                                    ),
                                )
                            }
                        }
                        // Written on every successful pass, even when no request was needed.
                        write {
                            it.copy(
                                agents = it.agents.copy(
                                    notifications = it.agents.notifications.copy(
                                        pushStatus = it.agents.notifications.pushStatus +
                                            (host.id to if (desiredPush.isEmpty()) "unregistered" else "registered"),
                                    ),
                                ),
                            )
                        }
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops instead of recording a
                        // push failure.
                        throw cancellation
                    } catch (_: Exception) {
                        // A push failure is recorded in pushStatus only, and event sync below
                        // still runs for this host.
                        changed = false
                        write {
                            it.copy(
                                agents = it.agents.copy(
                                    notifications = it.agents.notifications.copy(
                                        pushStatus = it.agents.notifications.pushStatus + (host.id to "failed"),
                                    ),
                                ),
                            )
                        }
                    }
                    // With notifications disabled, the host gets no event or task sync and its
                    // syncStatus is left as it was.
                    if (!config.enabled) return@forEach

                    // Example: a stored cursor of 42 fetches events after 42. A reply cursor of 50
                    // is accepted and saved, while 40 fails the check below.
                    val after = config.cursors[host.id] ?: 0L
                    val events = hostClient.request(host, key, "/v1/events?after=$after")
                    val next = events["cursor"]?.jsonPrimitive?.longOrNull
                        ?: throw ProviderFailure("Host event cursor missing.")
                    // require throws IllegalArgumentException, which the outer catch turns into a
                    // failed sync status. The events array must be present and hold at most 1,000
                    // entries.
                    require(next >= after && events["events"]?.jsonArray.let { it != null && it.size <= 1_000 })

                    val tasks = hostClient.tasks(hostClient.request(host, key, "/v1/tasks"), host.id)
                    val notify = mutableListOf<HostTask>()
                    // The list is cleared inside the transform, so however many times write
                    // applies it, notify holds exactly one copy of the matching tasks.
                    write {
                        notify.clear()
                        notify += tasks.filter { task -> task.notification != null && !task.activated }
                        it.copy(
                            agents = it.agents.copy(
                                notifications = it.agents.notifications.copy(
                                    cursors = it.agents.notifications.cursors + (host.id to next),
                                    syncStatus = it.agents.notifications.syncStatus + (host.id to "current"),
                                ),
                            ),
                        )
                    }
                    // Delivery happens only after the new cursor and current status are saved.
                    notify.forEach { task ->
                        backgroundContext?.let { BackgroundDelivery.show(it, task) }
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    // Any failure in the key check, event fetch, cursor check or task parsing
                    // lands here. A failure before the cursor write leaves the old cursor, so the
                    // next run fetches from it again.
                    changed = false
                    write {
                        it.copy(
                            agents = it.agents.copy(
                                notifications = it.agents.notifications.copy(
                                    syncStatus = it.agents.notifications.syncStatus + (host.id to "failed"),
                                ),
                            ),
                        )
                    }
                }
            }
            // Called once after all hosts, whether or not any failed, but not when the run was
            // skipped.
            watchChanged()
            return changed
        }
    }

}
