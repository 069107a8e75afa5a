/*
 * Builds parts of a settings screen for choosing an answer provider: a read-only provider
 * dropdown, model suggestion chips, a save routine and the labels for buttons and the key field.
 * The dropdown and saveAnswerSetup work on the same MutableState holders for provider id, model,
 * endpoint and key, so whatever the fields hold when saving is what gets stored. Unsaved edits for
 * each provider are kept in the drafts map, keyed by provider id, so switching away and back
 * restores them.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norveren.localmodels.LocalModelPolicy

/**
 * An extension on ExposedDropdownMenuBoxScope, so it must be called inside an
 * ExposedDropdownMenuBox, which supplies menuAnchor and ExposedDropdownMenu.
 */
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
    autonomyState: MutableState<String>,
    apiKeyState: MutableState<String>,
) {
    // The key goes to saveConfig separately from the copied config.
    station.saveConfig(
        screen.config.copy(
            providerId = providerIdState.value,
            model = modelState.value,
            endpoint = endpointState.value,
            autonomyState.value,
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
