package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
            station.saveAnswerSetup(provider, model, customEndpoint, anthropicWorkspace, apiKey)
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
            selected?.signInUrl?.let { url ->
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
                    station.removeProviderKey(screen.config, provider, model, customEndpoint, anthropicWorkspace)
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { showAnswerDialog = false }) { Text("Cancel") } },
        )
    }
}
