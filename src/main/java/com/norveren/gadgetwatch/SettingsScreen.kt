/*
 * Renders the settings page as a scrollable row of named tabs above the content of the chosen
 * section. The selected tab is worked out from state.settingsSection on every composition. Tapping
 * a tab only passes the section name to station.selectSettingsSection, so the highlight and
 * content change when a new state comes back. Every section except the privacy one is drawn by its
 * own composable that receives the same state and station. The privacy section is static text
 * written inline.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

@Composable fun SettingsScreen(state: Screen, station: Station) {
    val sections = listOf(
        "Answers", "Profiles", "Skills", "Connections", "Tools",
        "Listening", "Watch", "Privacy"
    )
    // indexOf returns -1 for a name not in the list, and coerceAtLeast turns that into 0. For
    // example, an unknown section "Foo" gives -1, then 0, and "Answers" shows.
    val selectedSection = sections.indexOf(state.settingsSection).coerceAtLeast(0)
    // Each section keeps its own scroll position.
    val scroll = key(selectedSection) { rememberScrollState() }
    // The tab row sits inside the scrolling column, so it scrolls away with the content instead of
    // staying pinned.
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        PrimaryScrollableTabRow(selectedTabIndex = selectedSection, edgePadding = 8.dp) {
            // List order is tab order, and the index used here must match the one the content
            // branch resolves below.
            sections.forEachIndexed { index, section ->
                Tab(selectedSection == index, { station.selectSettingsSection(section) }, text = { Text(section) })
            }
        }
        // Keying on the index drops the previous section's remembered composition state, so values
        // remembered in one section never leak into another.
        key(selectedSection) {
            Column(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Sections are matched by name. "Privacy", or any name added to the list without
                // its own branch, falls through to the inline text.
                when (sections[selectedSection]) {
                    "Answers" -> AnswerSettings(state, station)
                    "Listening" -> ListeningSettings(state, station)
                    "Watch" -> WatchSettings(state, station)
                    "Skills" -> SkillsScreen(state, station)
                    "Tools" -> ToolsScreen(state, station)
                    "Connections" -> ConnectionsScreen(state, station)
                    "Profiles" -> ProfilesScreen(state, station)
                    else -> {
                        Text("Private on your phone", style = MaterialTheme.typography.headlineSmall)
                        Text("Keys and up to 200 questions are encrypted in this app’s storage and excluded from backup. Deleting the app removes its saved chats.")
                        Text("Cloud answer providers receive your question and recent conversation. On-phone answer sources generate replies on this phone and never fall back to a cloud model. Enabling a search service sends the question to that service and supplies retrieved evidence to your chosen answer source. Tools stay off until you enable them. Pebble handles dictation using its own settings. Agent Command does not collect sensors, location or nearby devices.")
                        Text("Hosted listening sends the text you choose to hear to the selected speech service. Android offline speech stays on your phone. Speech goes to the watch when you choose Watch voice, or automatically for new watch questions when Auto-read is on. Temporary audio files are deleted after playback or cancellation.")
                        Text("Imported skills and connection secrets stay in protected storage. Enabled MCP servers receive approved tool arguments; attached resources and results go to your selected answer provider. Background profiles send requests to the computer you paired. That computer stores its task history and manages its own tools, files and credentials.")
                        Text("Outside brief sends the place you chose to the public sources you selected: Open-Meteo, the US National Weather Service, NOAA or USGS. Downloading Gemma fetches the model file from Hugging Face. Gemini Nano runs through Android AICore; Google’s on-device model library in this app may send usage and diagnostic data to Google under Google’s terms.")
                        Text("Report, beside a reply, sends nothing by itself. It opens your email app with a message to reports@mail.example holding the reply, the question before it and your note, and it hides that reply on this phone.")
                        val privacyPolicyUrl = ""
                        // The button is composed only for a non-blank URL, so the handler lookup
                        // inside happens only then.
                        if (!privacyPolicyUrl.isBlank()) {
                            val uriHandler = LocalUriHandler.current
                            // runCatching absorbs any exception from openUri, such as no app being
                            // able to open the link. The 48 dp minimum height keeps the touch
                            // target large enough.
                            TextButton(
                                onClick = { runCatching { uriHandler.openUri(privacyPolicyUrl) } },
                                modifier = Modifier.heightIn(min = 48.dp)
                            ) { Text("Open public privacy policy") }
                        }
                        Text("Agent Command 0.12.2", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
