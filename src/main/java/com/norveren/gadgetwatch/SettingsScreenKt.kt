/*
 * Builds the buttons and prompt text for a provider API key setting. The "Get key" button opens
 * the selected provider's link. "Remove key" calls setAnswerFlag with true on switchConfirmState,
 * and "Save" and "Cancel" call it with false, so all three share that state. Save copies the
 * screen config with four edited values and then hands it to station.saveConfig.
 */
package com.norveren.gadgetwatch

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
private fun FlowRowScope.answerSettingsButtons(
    selectedSpec: ProviderSpec?,
    uriHandler: UriHandler,
    keyChanged: Boolean,
    justSaved: Boolean,
    switchConfirmState: MutableState<Boolean>,
) {
    // Show the key-acquisition link for the currently selected provider.
    if (!selectedSpec?.keyUrl.isNullOrEmpty()) {
        // runCatching swallows any failure from openUri, so a link that cannot be opened does
        // nothing and does not crash. The !! holds because the guard above fails when selectedSpec
        // is null.
        TextButton(onClick = {
            runCatching { uriHandler.openUri(selectedSpec!!.keyUrl) }
        }) { Text("Get key") }
    }
    // Remove is offered only while the key differs and the dialog was not just saved.
    if (keyChanged && !justSaved) {
        TextButton(onClick = { setAnswerFlag(switchConfirmState, true) }) {
            Text("Remove key")
        }
    }
}

@Composable
private fun removeKeyText(selectedSpec: ProviderSpec?, providerState: MutableState<String>) {
    // Without a selected spec, the prompt names the provider by its id instead of a
    // label.
    val name = selectedSpec?.label ?: providerState.value
    Text("Remove $name key?")
}

@Composable
private fun saveButton(
    station: Station,
    screen: Screen,
    providerState: MutableState<String>,
    modelState: MutableState<String>,
    endpointState: MutableState<String>,
    workspaceState: MutableState<String>,
    switchConfirmState: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            saveAndClose(
                station,
                screen,
                providerState,
                modelState,
                endpointState,
                workspaceState,
                switchConfirmState,
            )
        },
    ) { Text("Save") }
}

// Saves the edited fields with an empty key and closes the confirm dialog.
private fun saveAndClose(
    station: Station,
    screen: Screen,
    providerState: MutableState<String>,
    modelState: MutableState<String>,
    endpointState: MutableState<String>,
    workspaceState: MutableState<String>,
    switchConfirmState: MutableState<Boolean>,
) {
    station.saveConfig(
        screen.config.copy(
            providerState.value,
            modelState.value,
            endpointState.value,
            workspaceState.value
        ),
        "",
        true,
    )
    // The flag is cleared only after saveConfig returns. If saveConfig throws, the flag keeps its
    // value.
    setAnswerFlag(switchConfirmState, false)
}

@Composable
private fun cancelButton(switchConfirmState: MutableState<Boolean>) {
    TextButton(onClick = { setAnswerFlag(switchConfirmState, false) }) { Text("Cancel") }
}

private fun setAnswerFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/*
 * Renders the listening settings, where the user picks a speech service, voice, speed and watch
 * audio options and tests or saves them. Each setting is edited as a local draft seeded from
 * `screen.config`, and `changesPending` compares every draft against that saved config. `save`
 * sends all drafts, plus any typed API key, to `station.saveListening`. The voice test
 * plays the drafts directly through `station.testVoice` without saving. The auto-read switch is
 * the exception: it writes straight to the station and keeps no draft.
 */
/**
 * The opt-in covers the experimental `ExposedDropdownMenuBox`/`menuAnchor` APIs and `FlowRow` used
 * below.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun ListeningSettings(screen: Screen, station: Station) {
    // `speech` supplies the phone voice list, the `active` flag that means a test is playing, and
    // the status line shown under the test button.
    val speech by station.speech.state.collectAsState()
    // Keying `remember` on the saved value keeps user edits across recompositions but resets the
    // draft whenever the saved config changes, for example after a successful save. The drafts
    // below follow the same pattern.
    var voice by remember(screen.config.voice) { mutableStateOf(screen.config.voice) }
    var speechRate by remember(screen.config.speechRate) {
        mutableFloatStateOf(screen.config.speechRate)
    }
    var watchAudio by remember(screen.config.watchAudioExperiment) {
        mutableStateOf(screen.config.watchAudioExperiment)
    }
    var provider by remember(screen.config.speechProvider) {
        mutableStateOf(screen.config.speechProvider)
    }
    var hostedVoice by remember(screen.config.hostedVoice) {
        mutableStateOf(screen.config.hostedVoice)
    }
    var providerOpen by remember { mutableStateOf(false) }
    var voiceOpen by remember { mutableStateOf(false) }
    var apiKey by remember { mutableStateOf("") }
    // Holds the error text from opening Android voice settings. Null hides the message, and a
    // successful launch sets it back to null.
    var voiceSettingsError by remember { mutableStateOf<String?>(null) }

    // Stores the edited speech selection together with any newly entered key.
    fun save() {
        // Both `voice` and `hostedVoice` are sent whatever the provider. `apiKey` holds the API
        // key field's contents and is blank when no new key was typed.
        station.saveListening(voice, speechRate, watchAudio, provider, hostedVoice, apiKey, { apiKey = "" })
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Listen to replies", style = MaterialTheme.typography.headlineSmall)
            Text("Choose a voice and speed.", style = MaterialTheme.typography.bodyMedium)
        }
        Image(
            painter = painterResource(R.drawable.art_listen),
            contentDescription = null,
            modifier = Modifier.size(116.dp),
        )
    }
    Text(
        "Use the same voice for any provider’s reply. Choose Listen beside an answer. " +
            "Leaving the app stops phone playback.",
    )
    val service = SpeechCatalog.find(provider)
    // Only the literal provider "android" is a phone voice. Every other provider is treated as a
    // cloud service.
    val phoneVoice = provider == "android"
    val isCloud = !phoneVoice
    // A cloud service is ready only when its provider already has a saved key in
    // `configuredProviders`. A key typed but not yet saved does not count.
    val serviceReady = phoneVoice || provider in screen.configuredProviders
    // Phone voices come from the live speech state. Cloud voices come from the catalog entry, or
    // an empty list when `find` returns null.
    val voices = if (phoneVoice) speech.voices else service?.voices.orEmpty()
    // One voice field serves both modes, so this picks which draft it shows and edits.
    val selectedVoice = if (phoneVoice) voice else hostedVoice
    // The result is computed on `hostedVoice` whatever the provider, and it gates both saving and
    // testing.
    val candidateVoiceValid = SpeechCatalog.validVoice(provider, hostedVoice)
    // Typing only an API key counts as a change, so a new key can be saved without touching any
    // voice setting.
    val changesPending = provider != screen.config.speechProvider ||
        hostedVoice != screen.config.hostedVoice ||
        voice != screen.config.voice ||
        speechRate != screen.config.speechRate ||
        watchAudio != screen.config.watchAudioExperiment ||
        apiKey.isNotBlank()
    // Example: a cloud provider marked "- add key" has `serviceReady` false, so Save stays
    // disabled until a key is typed into `apiKey`. For "android" only a pending change, a valid
    // voice and not already saving are required.
    val canSave = !screen.listeningSetupSaving &&
        changesPending &&
        candidateVoiceValid &&
        (phoneVoice || serviceReady || apiKey.isNotBlank())
    val context = LocalContext.current
    // Any change to the voice selection stops a running phone test.
    LaunchedEffect(provider, hostedVoice, voice, speechRate) {
        // This also runs when the effect first enters composition, so opening this screen stops
        // any phone playback already running.
        station.stopPhonePlayback()
    }
    ExposedDropdownMenuBox(
        expanded = providerOpen,
        onExpandedChange = { providerOpen = it },
    ) {
        // This field is read-only. The label falls back to "Android" when the catalog has no entry
        // for the provider.
        OutlinedTextField(
            value = service?.label ?: "Android",
            onValueChange = {},
            readOnly = true,
            label = { Text("Speech service") },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = providerOpen)
            },
        )
        ExposedDropdownMenu(expanded = providerOpen, onDismissRequest = { providerOpen = false }) {
            // Choosing a provider resets `hostedVoice` to that provider's first catalog voice, or
            // empty when it has none. It also clears the typed key so a key meant for one service
            // is not saved under another.
            SpeechCatalog.all.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            item.label +
                                if (item.id == "android" ||
                                    item.id in screen.configuredProviders
                                ) {
                                    ""
                                } else {
                                    " - add key"
                                },
                        )
                    },
                    onClick = {
                        provider = item.id
                        hostedVoice = item.voices.firstOrNull()?.id.orEmpty()
                        providerOpen = false
                        apiKey = ""
                    },
                )
            }
        }
    }
    // The phone-voice branch explains that no key is needed. The cloud branch warns about credit
    // use and key state.
    if (phoneVoice) {
        Text(
            "Uses downloaded Android voices. No provider key or speech request is needed.",
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Text(
            "Synthetic voice · ${service?.model.orEmpty()}",
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            (service?.label ?: "The service") +
                " receives the text you choose to hear. " +
                "Test voice and Listen use API credit. Your answer provider stays unchanged.",
            style = MaterialTheme.typography.bodySmall,
        )
        // This branch uses the same saved-key test as `serviceReady`.
        Text(
            if (provider in screen.configuredProviders) {
                "Uses your saved ${service?.label} key."
            } else {
                "Add your ${service?.label} key below, then save before testing."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        if (provider == "elevenlabs") {
            Text(
                "Library voices need an eligible ElevenLabs API plan. " +
                    "You can also enter a voice ID from your account.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    ExposedDropdownMenuBox(
        expanded = voiceOpen,
        onExpandedChange = { voiceOpen = it },
    ) {
        // The field can be typed into for phone voices and for "elevenlabs"; other cloud providers
        // allow only menu picks. Cloud IDs are trimmed as typed. A blank field is never flagged as
        // an error, only a non-blank invalid ID.
        OutlinedTextField(
            value = selectedVoice,
            onValueChange = {
                if (!isCloud) voice = it else hostedVoice = it.trim()
            },
            label = {
                Text(
                    if (!isCloud) "Phone voice" else "Voice ID",
                )
            },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = voiceOpen)
            },
            readOnly = isCloud && provider != "elevenlabs",
            isError = isCloud &&
                !selectedVoice.isBlank() &&
                !SpeechCatalog.validVoice(provider, selectedVoice),
        )
        ExposedDropdownMenu(expanded = voiceOpen, onDismissRequest = { voiceOpen = false }) {
            voices.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.label) },
                    onClick = {
                        if (isCloud) {
                            // Menu picks write to the draft that matches the mode, mirroring
                            // `selectedVoice`.
                            hostedVoice = item.id
                        } else {
                            voice = item.id
                        }
                        voiceOpen = false
                    },
                )
            }
        }
    }
    // A separate free-entry field appears for "elevenlabs" whenever the draft ID matches no
    // catalog voice. That covers a custom account voice ID and also a blank ID.
    if (provider == "elevenlabs" &&
        voices.none { it.id == hostedVoice }
    ) {
        OutlinedTextField(
            value = hostedVoice,
            onValueChange = { hostedVoice = it.trim() },
            label = { Text("Voice ID") },
            singleLine = true,
            isError = hostedVoice.isNotBlank() && !candidateVoiceValid,
            modifier = Modifier.fillMaxWidth(),
            supportingText = {
                Text("If this voice is not eligible, ElevenLabs returns a clear error.")
            },
        )
    }
    Text("Speaking speed", style = MaterialTheme.typography.titleSmall)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The rate buttons are fixed presets. A rate counts as selected within 0.01 to allow for
        // float rounding. A saved rate such as 1.2 matches no preset, so all three buttons show
        // outlined.
        listOf(0.75f to "Slow", 1f to "Normal", 1.4f to "Fast").forEach { (rate, label) ->
            val selected = kotlin.math.abs(speechRate - rate) < .01f
            if (selected) Button(
                onClick = { speechRate = rate },
                modifier = Modifier.semantics { contentDescription = "$label speed selected" },
            ) { Text(label) } else OutlinedButton(
                onClick = { speechRate = rate },
                modifier = Modifier.semantics { contentDescription = "$label speed" },
            ) { Text(label) }
        }
    }
    // `&&` binds tighter than `||`, so the button is always enabled while a test plays, letting it
    // act as Stop. Otherwise it needs a valid voice, a usable service and an empty key field,
    // because the test uses the saved key and not one typed but unsaved.
    val voiceTestReady = speech.active != null ||
        !screen.listeningSetupSaving &&
        candidateVoiceValid &&
        (phoneVoice || serviceReady) &&
        apiKey.isBlank()
    OutlinedButton(
        onClick = {
            if (speech.active != null) {
                station.stopPhonePlayback()
            } else {
                // The test uses the current drafts, not the saved config, which is why no save is
                // needed before testing.
                station.testVoice(voice, speechRate, provider, hostedVoice)
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = voiceTestReady,
    ) {
        if (speech.active != null) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            Text("Stop test")
        } else {
            Text("Test voice")
        }
    }
    Text(
        "Tests the voice and speed shown here without saving. " +
            "Listen and watch speech use your saved selection.",
        style = MaterialTheme.typography.bodySmall,
    )
    // The polite live region lets screen readers announce test progress and errors without
    // interrupting.
    Text(
        speech.status,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
    if (!phoneVoice) {
        // The key field appears only for cloud services. Its label changes when a key is already
        // saved, since saving a new one replaces it.
        OutlinedTextField(
            value = apiKey,
            onValueChange = { apiKey = it },
            label = { Text(if (serviceReady) "Replace saved API key" else "API key") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
            ),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            supportingText = {
                Text("Used only for ${SpeechCatalog.find(provider)?.label ?: provider} speech.")
            },
        )
    }
    // The label switches to "Saving..." while `listeningSetupSaving` is true, and `canSave` keeps
    // the button disabled then.
    Button(
        onClick = { save() },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = canSave,
    ) { Text(if (screen.listeningSetupSaving) "Saving..." else "Save") }
    // This shows the stored configuration, not the drafts, so it stays unchanged until a save
    // completes.
    Text(
        "Saved: ${SpeechCatalog.description(screen.config)}",
        style = MaterialTheme.typography.bodySmall,
    )
    // The live region announces when edits become pending or are cleared by a save.
    Text(
        if (changesPending) {
            "Unsaved changes. Save to use this voice on phone and watch."
        } else {
            "No unsaved changes."
        },
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // `isCloud` is false only for "android", so the settings shortcut appears only for phone
        // voices.
        if (!isCloud) {
            OutlinedButton(
                onClick = {
                    voiceSettingsError = try {
                        // `FLAG_ACTIVITY_NEW_TASK` lets the activity start from the composition's
                        // context. A phone without this settings screen throws
                        // `ActivityNotFoundException`, which is caught and shown as a message.
                        context.startActivity(
                            Intent("com.android.settings.TTS_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        null
                    } catch (e: ActivityNotFoundException) {
                        "Android voice settings are not available on this phone."
                    }
                },
            ) { Text("Android voice settings") }
        }
    }
    voiceSettingsError?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Experimental watch voice", style = MaterialTheme.typography.titleMedium)
            Text(
                if (watchAudio) "Enabled for full replies." else "Off",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch changes only the draft. Watch audio takes effect after a save.
        Switch(
            checked = watchAudio,
            onCheckedChange = { watchAudio = it },
            modifier = Modifier.semantics {
                contentDescription = "Experimental watch voice"
            },
        )
    }
    Text(
        "Uses the same saved speech service and voice, generated on your phone. " +
            "Speaker-equipped watches read the full reply in buffered sections. " +
            "Brief pauses are possible. " +
            "Your written answer stays available. Watch mute is respected.",
    )
    Text(
        if (screen.watchSpeaker) {
            "Your watch reports speaker support."
        } else {
            "Open Agent Command on a speaker-equipped watch to check support."
        },
        style = MaterialTheme.typography.bodySmall,
    )
    // This shortcut appears only when the watch toggle differs from the saved value. It calls the
    // same `save`, so any other pending edits are stored with it.
    if (watchAudio != screen.config.watchAudioExperiment) TextButton(
        onClick = { save() },
        enabled = canSave,
    ) { Text("Save experimental watch voice") }
    Text(
        "After saving, choose Voice test or Watch voice in the watch menu. " +
            "Select or Back stops. Hold Select moves the reply to your phone.",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Auto-read watch replies", style = MaterialTheme.typography.titleMedium)
            Text(
                "Reads replies to new watch questions on the watch speaker. " +
                    "Saves immediately and matches Auto-read in the watch menu.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch shows the saved config value directly and writes it at once through the
        // station, skipping the draft and Save flow. It is disabled while a save is running.
        Switch(
            checked = screen.config.autoReadWatch,
            onCheckedChange = { station.setAutoReadWatch(it) },
            enabled = !screen.listeningSetupSaving,
            modifier = Modifier.semantics {
                contentDescription = "Auto-read watch replies"
            },
        )
    }
    Text(
        "Off by default. Turning it on enables watch voice. Hosted speech uses " +
            "your saved service and API credit. Phone questions stay on the phone; " +
            "Listen moves playback to the phone.",
        style = MaterialTheme.typography.bodySmall,
    )
    // A non-empty `audioStatus` means watch audio has something to report, so the stop control is
    // shown alongside it.
    if (screen.audioStatus.isNotEmpty()) {
        Text(
            screen.audioStatus,
            modifier = Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
        TextButton(
            onClick = { station.stopWatchAudio() },
        ) { Text("Stop watch playback") }
    }
    // This is the screen's general status line, separate from the speech and watch audio status
    // lines above.
    Text(screen.status, style = MaterialTheme.typography.bodySmall)
}
