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
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norveren.localmodels.LocalModelPanel
import com.norveren.localmodels.LocalModelPolicy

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

/**
 * Keeps editable drafts of the provider setup in local state and sends them to station only on
 * Save or key removal. The check button works on the saved setup alone, so it stays off while any
 * draft differs from screen.config.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun AnswerSettings(screen: Screen, station: Station) {
    // All inputs start from the saved provider setup.
    var provider by remember(screen.config.provider) { mutableStateOf(screen.config.provider) }
    var model by remember(screen.config.model) { mutableStateOf(screen.config.model) }
    var customEndpoint by remember(screen.config.endpoint) { mutableStateOf(screen.config.endpoint) }
    var anthropicWorkspace by remember(screen.config.anthropicWorkspace) { mutableStateOf(screen.config.anthropicWorkspace) }
    // Not keyed, so per-provider model text typed in this session survives config changes and is
    // lost only when this composable leaves composition.
    val aiModelDrafts = remember { mutableStateMapOf<String, String>() }
    // Never seeded from config. When a key is already saved for the provider, blank means keep
    // that key.
    var apiKey by remember { mutableStateOf("") }
    var providerMenu by remember { mutableStateOf(false) }
    var showAnswerDialog by remember { mutableStateOf(false) }
    // Null when the id is not in the catalog. The field then shows the raw id, and help,
    // suggestions and the sign-in chip are skipped.
    val selected = ProviderCatalog.find(provider)
    val localProvider = provider in LocalModelPolicy.providers
    val configuredProvider = provider in screen.configuredProviders
    // True when any draft differs from the saved setup. It both gates checkEnabled and picks the
    // "Save changes" message.
    val hasProviderDraft = ProviderCheck.hasUnsavedChanges(
        screen.config,
        provider,
        model,
        customEndpoint,
        anthropicWorkspace,
        apiKey,
    )
    val check = screen.providerCheck
    val uriHandler = LocalUriHandler.current

    Text("Choose your answer source", style = MaterialTheme.typography.headlineSmall)
    Text("Choose an on-phone model or your own provider account. Saved cloud models and keys stay separate.")

    ExposedDropdownMenuBox(expanded = providerMenu, onExpandedChange = { providerMenu = it }) {
        // The field is read-only and onValueChange does nothing, so the provider changes only
        // through the menu items.
        OutlinedTextField(
            value = selected?.label ?: provider,
            onValueChange = {},
            readOnly = true,
            label = { Text("Provider") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(providerMenu) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(providerMenu, { providerMenu = false }) {
            ProviderCatalog.all.forEach { entry ->
                val suffix = if (entry.id in screen.configuredProviders) " • Ready to check" else ""
                // The model to show is chosen in order: this session's draft, then the saved model
                // if this is the saved provider, then the catalog default. For example, typing a
                // model for custom, switching away and back restores the typed text. The key is
                // cleared so it is never saved under a different provider.
                DropdownMenuItem(
                    text = {
                        Text("${entry.label}$suffix\n${entry.help}")
                    },
                    onClick = {
                        // Each provider keeps its own model draft.
                        aiModelDrafts[provider] = model
                        provider = entry.id
                        model = aiModelDrafts[entry.id]
                            ?: if (entry.id == screen.config.provider) screen.config.model else entry.defaultModel
                        customEndpoint = if (entry.id == screen.config.provider) screen.config.endpoint else ""
                        apiKey = ""
                        providerMenu = false
                    },
                )
            }
        }
    }
    // Help text for the current draft provider, not necessarily the saved one.
    selected?.let { Text(it.help, style = MaterialTheme.typography.bodySmall) }

    // Local providers get LocalModelPanel and no model or key fields. The model draft still goes
    // to Save, which needs it non-blank.
    if (localProvider) {
        LocalModelPanel(provider)
    } else {
        OutlinedTextField(
            value = model,
            onValueChange = { model = it },
            label = { Text("Model") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only when the catalog entry has a non-empty default.
        selected?.takeIf { it.defaultModel.isNotEmpty() }?.let { entry ->
            // Replaces the Model draft only; nothing is saved until Save.
            TextButton(onClick = { model = entry.defaultModel }) {
                Text("Use default model")
            }
        }
        // Chips appear only with two or more suggestions. A chip shows as selected only when the
        // field text matches it exactly.
        selected?.takeIf { it.models.size > 1 }?.let { entry ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                entry.models.forEach { suggestion ->
                    FilterChip(
                        selected = model == suggestion,
                        // Fill the field only; persistence still occurs when the
                        // complete provider setup is explicitly saved.
                        onClick = { model = suggestion },
                        label = { Text(suggestion) },
                    )
                }
            }
        }

        // The endpoint field appears only for "custom", but customEndpoint is passed to save for
        // every provider.
        if (provider == "custom") {
            OutlinedTextField(
                value = customEndpoint,
                onValueChange = { customEndpoint = it },
                label = { Text("OpenAI-compatible base URL") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        }

        // Shown only for "anthropic". The draft is still sent to save for other providers.
        if (provider == "anthropic") {
            OutlinedTextField(
                value = anthropicWorkspace,
                onValueChange = { anthropicWorkspace = it },
                label = { Text("Workspace ID (optional)") },
                supportingText = {
                    Text("Leave blank for the default workspace.")
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Masked entry. The label and hint depend on whether a key is already saved for the draft
        // provider.
        OutlinedTextField(
            value = apiKey,
            onValueChange = { apiKey = it },
            label = { Text(if (configuredProvider) "Replace API key" else "API key") },
            supportingText = {
                Text(if (configuredProvider) "A key is saved. Leave blank to keep it." else "Required for this provider.")
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
    }

    // The key draft is cleared right after handing it to station, so the typed secret does not
    // stay in composition state.
    Button(
        onClick = {
            station.saveConfig(screen.config.copy(provider = provider, model = model, endpoint = customEndpoint, anthropicWorkspace = anthropicWorkspace), apiKey)
            apiKey = ""
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        // A model is always required; a key only for cloud providers without a saved one.
        enabled = !screen.answerSetupSaving &&
            model.isNotBlank() &&
            (localProvider || configuredProvider || apiKey.isNotBlank()),
    ) {
        // Mirrors screen.answerSetupSaving, which also disables the button, so repeated taps
        // cannot start a second save.
        Text(if (screen.answerSetupSaving) "Saving..." else "Save answer setup")
    }

    // A polite live region makes screen readers announce status changes without interrupting.
    Text(
        screen.status,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = MaterialTheme.typography.bodySmall,
    )

    // While a check runs, the button stays enabled so it can cancel. Otherwise it needs no unsaved
    // draft, no save or question in progress, and a configured setup with a saved, non-blank
    // model.
    val checkEnabled = check.running || (
        !hasProviderDraft &&
            !screen.answerSetupSaving &&
            !screen.busy &&
            screen.configured &&
            screen.config.model.isNotBlank()
        )
    // One button toggles between cancelling a running check and starting one on the saved setup.
    OutlinedButton(
        onClick = { if (check.running) station.cancelProviderCheck() else station.checkSavedSetup() },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = checkEnabled,
    ) {
        Text(if (check.running) "Cancel check" else "Check saved setup")
    }
    // The note follows the draft provider, so switching to a local provider changes the wording
    // before anything is saved.
    Text(
        if (localProvider) {
            "Runs one short test on this phone using the saved source. No cloud request. Tools are off for this check. Nothing is added to History."
        } else {
            "Sends one short test to the saved provider and model. Tools are off for this check. Usage charges may apply. Nothing is added to History."
        },
        style = MaterialTheme.typography.bodySmall,
    )
    // Conditions are tested in the same order as checkEnabled, and the first match wins. For
    // example, with an unsaved draft and a busy question, the message is "Save changes before
    // checking."
    val checkStatus = when {
        check.running -> check.message
        screen.answerSetupSaving -> "Wait for your answer setup to finish saving."
        hasProviderDraft -> "Save changes before checking."
        screen.busy -> "Finish or cancel the current question before checking setup."
        !screen.configured || screen.config.model.isBlank() ->
            "Complete setup for the selected answer source before checking."
        // The phase shows the last check result only once every gate passes.
        check.phase == ProviderCheckPhase.NOT_CHECKED -> "Saved setup has not been checked."
        else -> check.message
    }
    Text(
        checkStatus,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = MaterialTheme.typography.bodySmall,
    )

    // Both chips are hidden for local providers, so the row can be empty.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!localProvider) {
            // Appears only when the catalog entry has a sign-in URL. It is opened through the
            // platform URI handler.
            selected?.keyUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                AssistChip(onClick = { uriHandler.openUri(url) }, label = { Text("Get an API key") })
            }
            // Removal is offered only when a key is saved for the draft provider.
            if (configuredProvider) {
                AssistChip(onClick = { showAnswerDialog = true }, label = { Text("Remove saved key") })
            }
        }
    }
    // The usage-charge note is shown only for cloud providers.
    if (!localProvider) {
        Text(
            "Provider usage charges apply. An app subscription may not include API credit.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // On confirmation, the saved config and the current drafts go to station together. The dialog
    // closes first, whatever the outcome of the removal.
    if (showAnswerDialog) {
        AlertDialog(
            onDismissRequest = { showAnswerDialog = false },
            title = { Text("Remove saved key for ${selected?.label ?: provider}?") },
            text = {
                Text("The saved key is removed from this phone. Your model and other settings stay.")
            },
            confirmButton = {
                Button(onClick = {
                    showAnswerDialog = false
                    station.saveConfig(screen.config.copy(provider = provider, model = model, endpoint = customEndpoint, anthropicWorkspace = anthropicWorkspace), "", true)
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { showAnswerDialog = false }) { Text("Cancel") } },
        )
    }
}

/*
 * Builds parts of a settings screen for choosing an answer provider: a read-only provider
 * dropdown, model suggestion chips, a save routine and the labels for buttons and the key field.
 * The dropdown and saveAnswerSetup work on the same MutableState holders for provider id, model,
 * endpoint and key, so whatever the fields hold when saving is what gets stored. Unsaved edits for
 * each provider are kept in the drafts map, keyed by provider id, so switching away and back
 * restores them.
 */
/**
 * An extension on ExposedDropdownMenuBoxScope, so it must be called inside an
 * ExposedDropdownMenuBox, which supplies menuAnchor and ExposedDropdownMenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ProviderDropdownBox(
    provider: ProviderSpec?,
    providerIdState: MutableState<String>,
    modelState: MutableState<String>,
    endpointState: MutableState<String>,
    expandedState: MutableState<Boolean>,
    screen: Screen,
    drafts: SnapshotStateMap<String, ProviderConfig>,
    apiKeyState: MutableState<String>,
) {
    // Shows the catalog label, or the raw stored id when no ProviderSpec was resolved; typing is
    // ignored because the value only changes through the menu.
    OutlinedTextField(
        value = provider?.label ?: providerIdState.value,
        onValueChange = {},
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true).fillMaxWidth(),
        readOnly = true,
        label = { Text("AI provider") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedState.value) },
    )
    ExposedDropdownMenu(expanded = expandedState.value, onDismissRequest = { expandedState.value = false }) {
        // When an item is picked, the chosen provider's values come from its unsaved draft first,
        // then its saved config, and finally its defaultModel with a blank endpoint; the key field
        // is cleared so a typed key never moves to another provider.
        ProviderCatalog.all.forEach { spec ->
            DropdownMenuItem(
                text = {
                    Text(spec.label + if (spec.id in screen.configuredProviders) {
                        // Configured providers listed in LocalModelPolicy.providers are tagged
                        // available instead of key saved.
                        if (LocalModelPolicy.providers.contains(spec.id)) " · available" else " · key saved"
                    } else "")
                },
                onClick = {
                    // Stash the edits of the provider being left, then load the chosen one's values
                    drafts[providerIdState.value] = ProviderConfig(modelState.value, endpointState.value)
                    providerIdState.value = spec.id
                    expandedState.value = false
                    apiKeyState.value = ""
                    val draft = drafts[spec.id] ?: screen.providerConfigs[spec.id]
                    modelState.value = draft?.model ?: spec.defaultModel
                    endpointState.value = draft?.endpoint ?: ""
                },
            )
        }
    }
}

@Composable
private fun FlowRowScope.ModelChips(spec: ProviderSpec, modelState: MutableState<String>) {
    // Tapping a chip overwrites the model field.
    spec.models.forEach { model ->
        SuggestionChip(
            onClick = { modelState.value = model },
            label = { Text(model) },
            modifier = Modifier.heightIn(min = 48.dp),
        )
    }
}

private fun saveAnswerSetup(
    station: Station,
    screen: Screen,
    providerIdState: MutableState<String>,
    modelState: MutableState<String>,
    endpointState: MutableState<String>,
    workspaceState: MutableState<String>,
    apiKeyState: MutableState<String>,
) {
    // The key goes to saveConfig separately from the copied config.
    station.saveConfig(
        screen.config.copy(
            provider = providerIdState.value,
            model = modelState.value,
            endpoint = endpointState.value,
            anthropicWorkspace = workspaceState.value,
        ),
        apiKeyState.value,
    )
    // The key field is cleared right after the saveConfig call.
    apiKeyState.value = ""
}

@Composable
private fun RowScope.SaveButtonLabel(screen: Screen) {
    Text(if (screen.answerSetupSaving) "Saving answer setup…" else "Save answer setup")
}

@Composable
private fun RowScope.CheckButtonLabel(checkState: ProviderCheckState) {
    Text(if (checkState.running) "Cancel setup check" else "Check saved setup")
}

@Composable
private fun KeyLabel(hasSecret: Boolean) {
    // With a saved secret, the key field is optional and a blank entry keeps the saved key.
    Text(if (hasSecret) "Replace saved key (optional)" else "Provider key")
}

@Composable
private fun KeyHelper(hasSecret: Boolean) {
    Text(if (hasSecret) {
        "Leave blank to keep your saved key."
    } else {
        "Your key stays in protected app storage."
    })
}

/*
 * Renders the watch-connection settings from a Screen snapshot, while each button writes back
 * through Station: an app click sets station.host, a watch click calls setWatch, and Connect calls
 * connect. The "Selected" labels read the snapshot, so they change only when a new Screen is
 * passed in.
 */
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
        OutlinedButton(onClick = { station.setHost(appId) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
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
