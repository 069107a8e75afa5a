/*
 * Renders the watch-connection settings from a Screen snapshot, while each button writes back
 * through Station: an app click sets station.host, a watch click calls setWatch, and Connect calls
 * connect. The "Selected" labels read the snapshot, so they change only when a new Screen is
 * passed in.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Watch connection section of the settings screen: pick the phone app, then the watch, then connect.
@Composable
private fun WatchSettings(screen: Screen, station: Station) {
    Text("Connect your watch", style = MaterialTheme.typography.headlineSmall)
    Text(
        "Keep your watch paired in Pebble. Select that app here, " +
            "then your watch. Speech recognition uses Pebble\u2019s dictation settings.",
    )
    // The apps come from station.link, not from the snapshot; when there are none, only the
    // install hint shows.
    val apps = station.link.apps()
    if (apps.isEmpty()) Text("Install the Pebble phone app to connect a watch.")
    apps.forEach { appId ->
        OutlinedButton(onClick = { station.host = appId }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            val prefix = if (screen.host == appId) "Selected: " else "Use "
            // Only this one id gets a friendly label; any other app id is shown as it is.
            val name = if (appId == "coredevices.coreapp") "Pebble" else appId
            Text(prefix + name)
        }
    }
    // This hint shows only after an app is chosen; with no host, an empty watch list shows
    // nothing.
    if (screen.host != null && screen.watches.isEmpty()) {
        Text("No connected watch yet. Open Pebble and check its connection.")
    }
    screen.watches.forEach { watch ->
        OutlinedButton(
            onClick = { station.setWatch(watch.id) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            val prefix = if (screen.config.watchId == watch.id) "Selected: " else "Choose "
            Text(prefix + watch.name)
        }
    }
    // Connecting is only possible once the configured watch is among the connected ones.
    val canConnect = screen.watches.any { it.id == screen.config.watchId }
    // The button stays disabled while no watch is configured or the configured id is missing from
    // screen.watches.
    Button(onClick = { station.connect() }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = canConnect) {
        Text("Connect watch")
    }
    Text(
        "Select speaks. Up opens the menu; Up and Down scroll replies. Back cancels. " +
            "The menu also has New conversation, Reply on phone, Tools and voice controls.",
    )
    // The polite live region lets screen readers announce each status change without interrupting.
    Text(
        screen.status,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
}
