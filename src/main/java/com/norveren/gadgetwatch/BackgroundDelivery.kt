/*
 * Posts notifications about agent task states while the app works in the background. setup creates
 * one notification channel per state and reports process foreground changes to the station's
 * agents. schedule and wake enqueue BackgroundReconcileWorker under unique work names. claim
 * compares each task's sequence with the last one notified under its host:task key to decide what
 * deserves a new notification, and show posts it under a tag built from that key, which clear
 * later uses to remove it.
 */
package com.norveren.gadgetwatch

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.URI
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import org.unifiedpush.android.connector.data.PushMessage

internal object BackgroundDelivery {
    const val EXTRA_OPEN_TASKS = "com.norveren.gadgetwatch.OPEN_TASKS"
    const val EXTRA_HOST_ID = "com.norveren.gadgetwatch.HOST_ID"
    const val EXTRA_TASK_ID = "com.norveren.gadgetwatch.TASK_ID"
    /**
     * Keys are the task states that produce notifications; each channel id is agent_ plus the key,
     * and each value serves as both the channel name and the notification title.
     */
    private val channels = mapOf(
        "ready" to "Task ready",
        "error" to "Task failed",
        "needs_input" to "Needs you",
    )

    fun setup(app: GadgetApplication) {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists keeps the user's settings for it, so running
        // setup on every start does not reset them.
        channels.forEach { (state, label) ->
            manager.createNotificationChannel(
                NotificationChannel("agent_$state", label, NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // The foreground flag turns true when the process's first activity starts and false after
        // the last one stops.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                app.station.agents.setBackgroundForeground(true)
            }

            override fun onStop(owner: LifecycleOwner) {
                app.station.agents.setBackgroundForeground(false)
            }
        })
    }

    /**
     * Returns null below API 33, where posting notifications needs no runtime permission.
     */
    fun permissionToRequest() =
        Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU }

    fun canNotify(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    fun schedule(context: Context, enabled: Boolean) {
        val work = WorkManager.getInstance(context)
        if (!enabled) {
            work.cancelUniqueWork(PERIODIC)
            work.cancelUniqueWork(WAKE)
            clear(context)
            return
        }
        // KEEP leaves an existing periodic job untouched, so repeated calls do not restart its
        // 15-minute interval.
        work.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BackgroundReconcileWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    fun wake(context: Context) {
        // A wake requested while one is still pending is dropped by KEEP; a failed run retries
        // after 30 seconds, with the delay doubling each time.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WAKE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<BackgroundReconcileWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    /**
     * Only https URIs of up to 4,096 characters with a host, no user info and no fragment pass; a
     * parse failure counts as invalid.
     */
    fun validEndpoint(value: String) = runCatching {
        val uri = URI(value)
        value.length <= 4096 && uri.scheme == "https" &&
            !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawFragment == null
    }.getOrDefault(false)

    fun acceptsHint(message: PushMessage): Boolean {
        return message.decrypted && message.content.size in 1..1024
    }

    fun claimKey(task: HostTask) = "${task.hostId}:${task.id}"

    fun eligible(
        task: HostTask,
        config: BackgroundNotificationConfig,
        minute: Int = LocalTime.now().let { it.hour * 60 + it.minute },
    ): Boolean {
        // With start 1,320 and end 420, quiet hours wrap from 22:00 to 07:00, so minutes 1,400 and
        // 300 are quiet and 600 is not. Equal or out-of-range bounds mean there are no quiet
        // hours.
        val start = config.quietStartMinute
        val end = config.quietEndMinute
        // Quiet hours may wrap past midnight when start is after end.
        val quiet = start in 0..1439 && end in 0..1439 && start != end &&
            if (start < end) minute in start until end else minute >= start || minute < end
        return config.enabled && !quiet &&
            task.profileId !in config.mutedProfiles &&
            task.state in channels && task.sequence > 0
    }

    fun claim(
        state: AgentState,
        tasks: List<HostTask>,
        canNotify: Boolean,
    ): Pair<Map<String, Long>, List<HostTask>> {
        var notified = state.notified
        val visible = mutableListOf<HostTask>()
        if (canNotify) tasks.forEach { task ->
            val key = claimKey(task)
            // A task is claimed only when its sequence exceeds the stored one, so each update
            // notifies once and a repeated task later in the list is skipped.
            if (eligible(task, state.notifications) &&
                task.sequence > (notified[key] ?: 0L)
            ) {
                notified = notified + (key to task.sequence)
                visible += task
            }
        }
        // The 4,096 entries with the highest sequences are kept; a dropped key counts as 0 the
        // next time it appears.
        val retained = notified.entries.sortedByDescending { it.value }.take(4_096)
            .associate { it.toPair() }
        return retained to visible
    }

    fun clear(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only notifications tagged with the agent: prefix that show uses are cancelled.
        manager.activeNotifications
            .filter { it.tag?.startsWith("agent:") == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun show(context: Context, task: HostTask) {
        if (!canNotify(context)) return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The per-task data URI makes each intent distinct, so request code 0 with
            // FLAG_UPDATE_CURRENT does not overwrite another task's pending intent.
            data = Uri.Builder().scheme("gadget-task").authority("tasks")
                .appendPath(task.hostId).appendPath(task.id).build()
            putExtra(EXTRA_OPEN_TASKS, true)
            putExtra(EXTRA_HOST_ID, task.hostId)
            putExtra(EXTRA_TASK_ID, task.id)
        }
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The text carries no task details, and private visibility hides the content on a secure
        // lock screen.
        val notification = Notification.Builder(context, "agent_${task.state}")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(channels.getValue(task.state))
            .setContentText("Open Tasks to review the latest authenticated state.")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The tag together with the fixed id 1 makes a newer state of the same task replace its
        // earlier notification.
        context.getSystemService(NotificationManager::class.java).notify(
            "agent:${claimKey(task)}",
            1,
            notification,
        )
    }

    private const val PERIODIC = "agent-background-periodic"
    private const val WAKE = "agent-background-wake"
}
