/*
 * Persists Agent Command Web Push settings (distributor, VAPID key, muted profiles, quiet hours,
 * endpoint URL and keys) into Saved through the write callback, and wakes BackgroundDelivery after
 * changes so it sees the new state. Selecting a distributor clears the stored endpoint and starts
 * UnifiedPush registration; the endpoint is filled in later by backgroundEndpoint or cleared again
 * by backgroundRegistrationLost. These paths take one mutex, so each read-validate-write sequence
 * finishes before another starts. Foreground changes start or cancel the poll job.
 */
package com.norveren.gadgetwatch

import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.unifiedpush.android.connector.UnifiedPush
import org.unifiedpush.android.connector.data.PushEndpoint

// Background distributor selection, notification policy, background endpoint
// and registration-loss handling all run under the background gate mutex.
class AgentController internal constructor(
    private val read: () -> Saved,
    private val write: suspend ((Saved) -> Saved) -> Unit,
    activity: MainActivity,
) : AutoCloseable {
    private val backgroundContext: Context? = activity.applicationContext
    private val backgroundGate = Mutex()
    private var backgroundForeground = false
    private var backgroundLoaded = false
    private var poll: Job? = null

    /**
     * Unregisters the previous registration before saving the new distributor with blank endpoint
     * fields, so a stale URL or keys from the old distributor are never kept.
     */
    fun selectBackgroundDistributor(packageName: String, vapidPublicKey: String): Job = work {
        backgroundGate.withLock {
            val context = requireNotNull(backgroundContext)
            require(packageName in (UnifiedPush.getDistributors(context)))
            // An empty key is allowed: registerBackgroundDistributor turns a blank vapid into null
            // and registers without one.
            require(vapidPublicKey.isEmpty() || Regex("[A-Za-z0-9_-]{87}").matches(vapidPublicKey))
            UnifiedPush.unregister(context)
            write { saved -> saved.copy(agents = saved.agents.copy(notifications = saved.agents.notifications.copy(
            distributor = packageName,
            vapid = vapidPublicKey,
            url = "",
            pubKey = "",
            auth = "",
        ))) }
            // Reads after the write, so it sees the enabled flag as just persisted; when disabled,
            // the distributor is stored but nothing is registered.
            if (read().agents.notifications.enabled) registerBackgroundDistributor()
            BackgroundDelivery.wake(context)
            status("Distributor selected. Waiting for registration.")
        }
    }

    fun setBackgroundNotificationPolicy(
        mutedProfiles: Set<String>,
        quietStartMinute: Int = -1,
        quietEndMinute: Int = -1,
    ): Job = work {
        backgroundGate.withLock {
            val validProfile = Regex("[A-Za-z0-9_-]{1,32}")
            val normalizedQuietStart = quietStartMinute
            val normalizedQuietEnd = quietEndMinute
            // At most 64 profiles, each 1 to 32 letters, digits, underscores or dashes; duplicates
            // cannot occur because the input is a Set.
            require(mutedProfiles.size <= 64 && mutedProfiles.all { validProfile.matches(it) }) {
                "Invalid muted Agent Command profile."
            }
            // Minutes of the day run from 0 to 1439, and -1 disables a bound. Both bounds must be
            // disabled or both set, so (-1, 300) fails while (1320, 420) passes, since start may
            // be later than end.
            require((normalizedQuietStart in -1..1439) && (normalizedQuietEnd in -1..1439) && ((normalizedQuietStart < 0) == (normalizedQuietEnd < 0))) {
                "Invalid quiet-hours policy."
            }
            write { saved ->
            val agents = saved.agents
            val notifications = agents.notifications
            saved.copy(agents = agents.copy(notifications = notifications.copy(
                mutedProfiles = mutedProfiles,
                quietStartMinute = normalizedQuietStart,
                quietEndMinute = normalizedQuietEnd,
            )))
        }
            backgroundContext?.let { BackgroundDelivery.wake(it) }
            status("Agent Command policy saved.")
        }
    }

    private fun registerBackgroundDistributor() {
        val backgroundContext = backgroundContext ?: return
        val notifications = read().agents.notifications
        // Returns without registering if the saved distributor is no longer among the installed
        // distributors.
        if (!UnifiedPush.getDistributors(backgroundContext).contains(notifications.distributor)) return
        UnifiedPush.saveDistributor(backgroundContext, notifications.distributor)
        UnifiedPush.register(
            context = backgroundContext,
            messageForDistributor = "Agent Command tasks",
            vapid = notifications.vapid.ifBlank { null },
        )
    }

    /**
     * Leaving the foreground cancels and drops the poll job. Entering it starts polling only once
     * backgroundLoaded is true.
     */
    fun setBackgroundForeground(foreground: Boolean) {
        backgroundForeground = foreground
        if (!foreground) {
            poll?.cancel()
            poll = null
        } else if (backgroundLoaded) startPolling()
    }

    fun backgroundWake() {
        if (backgroundLoaded && read().agents.notifications.enabled) backgroundContext?.let { BackgroundDelivery.wake(it) }
    }

    suspend fun backgroundEndpoint(endpoint: PushEndpoint): Unit = backgroundGate.withLock {
        // Endpoints that arrive while notifications are disabled are ignored and not stored.
        if (!read().agents.notifications.enabled) return@withLock
        require(BackgroundDelivery.validEndpoint(endpoint.url))
        // A distributor that supplies no key set fails with ProviderFailure instead of saving an
        // endpoint that cannot be encrypted to.
        val keys = endpoint.pubKeySet ?: throw ProviderFailure("Distributor did not supply Web Push encryption keys.")
        // Base64url without padding: 65-byte P-256 public key and 16-byte auth secret.
        require(Regex("[A-Za-z0-9_-]{87}").matches(keys.pubKey))
        require(Regex("[A-Za-z0-9_-]{22}").matches(keys.auth))
        write { it.copy(agents = it.agents.copy(notifications = it.agents.notifications.copy(
            url = endpoint.url,
            pubKey = keys.pubKey,
            auth = keys.auth,
        ))) }
        backgroundContext?.let { BackgroundDelivery.wake(it) }
    }

    /**
     * Clears only the endpoint URL and keys and keeps the distributor and VAPID key, so a later
     * registration can reuse them.
     */
    suspend fun backgroundRegistrationLost(message: String) = backgroundGate.withLock {
        write { it.copy(agents = it.agents.copy(notifications = it.agents.notifications.copy(
            url = "",
            pubKey = "",
            auth = "",
        ))) }
        status(message)
        backgroundContext?.let { BackgroundDelivery.wake(it) }
    }
}
