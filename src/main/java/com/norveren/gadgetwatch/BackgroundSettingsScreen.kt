/*
 * Renders the settings screen for background task notifications. It reads stored settings from the
 * screen state and sends each change to station.agents. Some changes apply at once: the notify
 * toggle and the choice of delivery app. Others build up in local state until saved: the VAPID
 * text, quiet hours and muted profiles. Quiet-hour times travel as minutes since midnight, with -1
 * meaning unset. formatMinutes and parseMinute convert between that form and the text fields.
 */
package com.norveren.gadgetwatch

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.LocalTime

/**
 * The Switch and the Checkboxes get null handlers, so each whole Row takes the tap through
 * toggleable, and that one handler holds the logic.
 */
@Composable
fun BackgroundSettingsScreen(
    state: Screen,
    station: Station,
) {
    val context = LocalContext.current
    val settings = state.agents.notifications
    // Kept as local state because Compose does not observe the system permission. It is refreshed
    // after the permission dialog and by the refresh button.
    val notificationsAllowed = remember { mutableStateOf(BackgroundDelivery.canNotify(context)) }
    // The callback ignores the granted flag it receives and reads canNotify again, then calls
    // backgroundWake whatever the answer was.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            notificationsAllowed.value = BackgroundDelivery.canNotify(context)
            station.agents.backgroundWake()
        }
    // Read once when the screen is first composed and only reread by the refresh button, so an app
    // installed meanwhile stays hidden until then.
    val distributors = remember { mutableStateOf(station.agents.backgroundDistributors()) }
    // Keyed on the stored value, so an unsaved edit is dropped whenever the stored VAPID key
    // changes. The same holds for the quiet-hour and muted-profile states below.
    val vapid = remember(settings.vapid) { mutableStateOf(settings.vapid) }
    // A negative stored start minute means quiet hours are off. The fields then show the 22:00 and
    // 08:00 defaults so that turning quiet hours on begins with sensible times.
    val quietEnabled = remember(settings.quietStartMinute) { mutableStateOf(settings.quietStartMinute >= 0) }
    val quietStart = remember(settings.quietStartMinute) {
        mutableStateOf(formatMinutes(settings.quietStartMinute, "22:00"))
    }
    val quietEnd = remember(settings.quietEndMinute) {
        mutableStateOf(formatMinutes(settings.quietEndMinute, "08:00"))
    }
    val mutedProfiles = remember(settings.mutedProfiles) { mutableStateOf(settings.mutedProfiles) }
    Text("Task notifications", style = MaterialTheme.typography.headlineSmall)
    Text("Get a notice when your computer finishes a task or needs your input. Replies stay silent until you choose to listen.")
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(
                value = settings.enabled,
                role = Role.Switch,
                onValueChange = { enabled ->
                    station.agents.setBackgroundNotifications(enabled)
                    if (enabled && !BackgroundDelivery.canNotify(context)) {
                        // The setting is saved before any permission prompt, so it stays on even
                        // if the user declines. When permissionToRequest yields null, no dialog is
                        // launched.
                        BackgroundDelivery.permissionToRequest()?.let(permissionLauncher::launch)
                    }
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Notify me", Modifier.weight(1f))
        Switch(checked = settings.enabled, onCheckedChange = null)
    }
    Text(
        if (settings.enabled) "On. Android may delay delivery." else "Off. Tasks and schedules keep running on your computer.",
    )
    // Shown only while the user wants notifications but canNotify last reported false.
    if (settings.enabled && !notificationsAllowed.value) {
        Text("Android notifications are blocked. Tasks still appear when you refresh.")
        TextButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }) { Text("Open Android notification settings") }
    }

    HorizontalDivider()
    Text("Delivery", style = MaterialTheme.typography.titleLarge)
    Text("Periodic checks work without another app. For faster delivery, install a UnifiedPush distributor such as ntfy, then select it here.")
    Text(
        if (settings.distributor.isBlank()) "Periodic checks only" else "Selected: ${settings.distributor}",
        style = MaterialTheme.typography.labelMedium,
    )
    // A package whose label can't be read, for example because it was uninstalled since the list
    // was built, is shown by its package name instead.
    distributors.value.forEach { packageName ->
        val label = runCatching {
            context.packageManager.getApplicationLabel(
                context.packageManager.getApplicationInfo(packageName, 0),
            ).toString()
        }.getOrDefault(packageName)
        // An empty key is allowed. Any other key must trim to exactly 87 characters from the
        // URL-safe base64 alphabet, or every "Use" button is disabled.
        val validVapid = vapid.value.isBlank() || vapid.value.trim().matches(Regex("[A-Za-z0-9_-]{87}"))
        OutlinedButton(
            onClick = { station.agents.selectBackgroundDistributor(packageName, vapid.value.trim()) },
            enabled = validVapid,
        ) {
            Text("Use $label")
        }
    }
    // Rereads both the distributor list and the notification permission, which are the two states
    // here that nothing else updates.
    TextButton(onClick = {
        distributors.value = station.agents.backgroundDistributors()
        notificationsAllowed.value = BackgroundDelivery.canNotify(context)
    }) { Text("Refresh delivery apps") }
    OutlinedTextField(
        value = vapid.value,
        onValueChange = { vapid.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("VAPID key for ntfy") },
        supportingText = { Text("Leave empty for another distributor.") },
    )
    Text(
        "Periodic checks are best effort, roughly every 15 minutes or later. Opening Tasks also refreshes them.",
        style = MaterialTheme.typography.bodySmall,
    )

    HorizontalDivider()
    Text("Quiet hours", style = MaterialTheme.typography.titleLarge)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = quietEnabled.value,
                role = Role.Checkbox,
                onValueChange = { quietEnabled.value = it },
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = quietEnabled.value, onCheckedChange = null)
        Text("Use quiet hours")
    }
    // The start and end fields are marked as errors while parseMinute rejects their text. Errors
    // on hidden fields don't matter because Save ignores them when quiet hours are off.
    if (quietEnabled.value) {
        OutlinedTextField(
            value = quietStart.value,
            onValueChange = { quietStart.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Start") },
            isError = parseMinute(quietStart.value) == null,
        )
        OutlinedTextField(
            value = quietEnd.value,
            onValueChange = { quietEnd.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("End") },
            isError = parseMinute(quietEnd.value) == null,
        )
        Text("Uses this phone’s time zone. Equal times disable quiet hours.", style = MaterialTheme.typography.bodySmall)
    }
    // A profile can appear under several hosts. Deduplicating by id gives one checkbox per
    // profile, and muting stores only the id.
    val profiles = state.agents.hostProfiles.values.flatten().distinctBy { it.id }
    if (profiles.isNotEmpty()) Text("Mute a computer profile", style = MaterialTheme.typography.titleMedium)
    profiles.forEach { profile ->
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = profile.id in mutedProfiles.value,
                    role = Role.Checkbox,
                    onValueChange = { muted ->
                        mutedProfiles.value = if (muted) mutedProfiles.value + profile.id
                        else mutedProfiles.value - profile.id
                    },
                ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(profile.id in mutedProfiles.value, null)
            Text(profile.name, Modifier.weight(1f))
        }
    }
    Text(
        "Muted results stay in Tasks. They may notify when this policy changes.",
        style = MaterialTheme.typography.bodySmall,
    )
    // The policy is saved only on this press. The enabled condition makes sure both times parse
    // before the click can run, so the !! calls meet non-null values. When quiet hours are off,
    // both minutes are sent as -1.
    Button(
        onClick = {
            station.agents.setBackgroundNotificationPolicy(
                mutedProfiles.value,
                if (quietEnabled.value) parseMinute(quietStart.value)!! else -1,
                if (quietEnabled.value) parseMinute(quietEnd.value)!! else -1,
            )
        },
        enabled = !quietEnabled.value || (parseMinute(quietStart.value) != null && parseMinute(quietEnd.value) != null),
    ) { Text("Save notification policy") }
    // Per-host status comes from maps keyed by host id. A missing entry shows a placeholder rather
    // than a blank.
    state.agents.hosts.forEach { host ->
        Text(
            "${host.name}: ${settings.syncStatus[host.id] ?: "not checked"} · push ${settings.pushStatus[host.id] ?: "not registered"}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(state.agentStatus, style = MaterialTheme.typography.bodySmall)
}

/**
 * Turns minutes since midnight into zero-padded HH:MM. For example, 480 gives "08:00" and 1320
 * gives "22:00". Any negative value returns the fallback.
 */
private fun formatMinutes(minutes: Int, fallback: String): String =
    if (minutes < 0) fallback else "%02d:%02d".format(minutes / 60, minutes % 60)

/**
 * Parses ISO local time text and drops any seconds. For example, "22:00" gives 1320 and "7:00"
 * fails because the hour needs two digits. Any failure returns null, which the screen treats as
 * invalid input.
 */
private fun parseMinute(value: String): Int? = try {
    LocalTime.parse(value).let { it.hour * 60 + it.minute }
} catch (e: Throwable) {
    null
}
