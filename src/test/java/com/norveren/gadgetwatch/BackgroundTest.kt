/*
 * Plays a UnifiedPush distributor under Robolectric so that a push flows end to end: registration,
 * an encrypted wake message, the task notification, unregistration and the notification policy.
 * setUp resets WorkManager's statics, installs the fake distributor, binds the app's push service,
 * and pairs a host. It then enables notifications and delivers an endpoint. The test sends
 * broadcasts with the app's own registration token and waits, running the main looper, for the
 * controller's state to follow.
 */
package com.norveren.gadgetwatch

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.google.crypto.tink.apps.fixed_webpush.WebPushHybridEncrypt
import java.time.Duration
import java.util.Base64
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.HostStandIn
import standin.StandIn

// The run plays the push distributor: an app registered with Robolectric's package manager that answers the
// connector's registration broadcast with an endpoint and later delivers an encrypted message, as a distributor would.
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val distributor = "org.example.distributor"
    private val app = RuntimeEnvironment.getApplication() as GadgetApplication
    /**
     * A getter, so each use reads the station that the current application holds.
     */
    private val agents get() = app.station.agents
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Runs the main looper for 20 ms on each round so that posted main-thread work proceeds. It
     * fails with IllegalStateException after 20 s.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Reuses the token from the app's latest REGISTER broadcast, so the message matches the
     * registration the app made.
     */
    private fun deliver(action: String, extras: Intent.() -> Unit) {
        val token = shadowOf(app).broadcastIntents.last { it.action == "org.unifiedpush.android.distributor.REGISTER" }.getStringExtra("token")
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("token", token).apply(extras))
    }

    /**
     * Waits for the returned job while the main looper keeps running.
     */
    private fun job(block: () -> kotlinx.coroutines.Job) { val job = block(); waitFor { job.isCompleted } }

    // Off the main thread, which waitFor keeps looping.
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> io(block: suspend () -> T): T = CoroutineScope(Dispatchers.IO).async { block() }.also { waitFor { it.isCompleted } }.getCompleted()

    @After fun tearDown() {
        // The connector unbinds from the push service 5 s after binding, on a timer; let that land in this test.
        waitFor { shadowOf(app).unboundServiceConnections.size >= shadowOf(app).boundServiceConnections.size }
    }

    @Before fun setUp() {
        // WorkManager keeps its instance, bound to an earlier test's app, in a static; this test's app makes its own.
        for (field in listOf("sDefaultInstance", "sDelegatedInstance"))
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        StandIn.start()
        // Without this permission, no notification could be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Registers a package and a receiver for the REGISTER action, so the connector finds this
        // app as a distributor.
        val application = ApplicationInfo().apply { packageName = distributor; enabled = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = distributor; applicationInfo = application })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("org.unifiedpush.android.distributor.REGISTER"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = distributor; name = "$distributor.Receiver"; applicationInfo = application; exported = true }
        })
        // Binding to the connector's push event action reaches a real BackgroundPushService
        // instance.
        val bind = Intent("org.unifiedpush.android.connector.PUSH_EVENT").setPackage(app.packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, BackgroundPushService::class.java),
            Robolectric.setupService(BackgroundPushService::class.java).onBind(bind))
        // The steps below change saved state, so they wait for it to load first. The order
        // matters: pair, enable notifications, choose the distributor, then hand over the
        // endpoint.
        waitFor { app.station.state.value.loaded }
        job { agents.pairHost("Desk", StandIn.base, HostStandIn.code) }
        job { agents.setBackgroundNotifications(true) }
        job { agents.selectBackgroundDistributor(distributor, "") }
        deliver("org.unifiedpush.android.connector.NEW_ENDPOINT") { putExtra("endpoint", "${StandIn.base}/push/phone") }
        waitFor { agents.read().agents.notifications.endpoint.isNotEmpty() }
    }

    /**
     * Submits through the first host profile saved by pairing.
     */
    private fun submit(): HostTask {
        val host = agents.read().agents.hosts.single()
        val profile = agents.read().agents.hostProfiles.getValue(host.id).first()
        return io { agents.submit("Summarise the build log", AgentProfile("desk", "Desk", "host", hostId = host.id, hostProfileId = profile.id)) }
    }

    // The device's network, as the system reports it to WorkManager's constraint callbacks.
    private fun networkUp() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED,
                NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
        }
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    /**
     * The titles of all notifications posted so far.
     */
    private fun posted() = shadowOf(notifications).allNotifications.map { it.extras.getString("android.title") }

    // One test: the connector keeps its registrations and service binding in static state across tests.
    @Test fun pushRegistrationWakeNotificationsPolicyAndLoss() {
        assertEquals("${StandIn.base}/push/phone", agents.read().agents.notifications.endpoint)
        submit()
        val keys = agents.read().agents.notifications
        // Encrypts "tasks" with the auth secret and public key the app published, as a push server
        // would for this endpoint.
        val hint = WebPushHybridEncrypt.Builder().withAuthSecret(Base64.getUrlDecoder().decode(keys.auth))
            .withRecipientPublicKey(Base64.getUrlDecoder().decode(keys.publicKey)).build().encrypt("tasks".toByteArray(), null)
        deliver("org.unifiedpush.android.connector.MESSAGE") { putExtra("bytesMessage", hint) }
        // networkUp is repeated on each round because the work's network callbacks may register
        // only after the message is handled.
        waitFor { networkUp(); posted().isNotEmpty() }
        assertEquals(listOf("Task ready"), posted())
        assertTrue(HostStandIn.push.values.any { it.toString().contains("${StandIn.base}/push/phone") })
        notifications.cancelAll()
        // After cancelAll, reconciling without posting must report true and leave the list empty.
        assertTrue(io { agents.reconcileBackground(false) })
        assertTrue(posted().isEmpty())
        // Unregistering clears the endpoint and sets a status asking for a distributor again.
        deliver("org.unifiedpush.android.connector.UNREGISTERED") {}
        waitFor { agents.read().agents.notifications.endpoint.isEmpty() }
        assertEquals("Push distributor unregistered; select a distributor again.", app.station.state.value.agentStatus)

        val host = agents.read().agents.hosts.single()
        job { agents.setBackgroundNotificationPolicy(setOf(agents.read().agents.hostProfiles.getValue(host.id).first().id)) }
        submit()
        io { agents.reconcileBackground(false) }
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // The two minute-of-day values bracket the current minute and wrap at midnight: at 23:30
        // (1410) they are 1409 and 30, and at 10:00 (600) they are 599 and 660. With that window
        // set, reconciling posts nothing.
        job { agents.setBackgroundNotificationPolicy(emptySet(), (now + 1439) % 1440, (now + 60) % 1440) }
        io { agents.reconcileBackground(false) }
        assertTrue(posted().isEmpty())
    }
}
