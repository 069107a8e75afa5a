/*
 * Builds parts of the listening settings screen: two read-only dropdown pickers, one for the
 * speech service and one for its voice, plus small accessors over Compose state holders, a helper
 * that launches a settings intent and a save helper. The caller owns every MutableState passed in.
 * Pickers read their expanded flags through the accessors and close the menu by writing false
 * back. Saving reads each state's current value and hands the values to station.saveListening in a
 * fixed order.
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Read-only service picker; choosing a service resets the voice and clears the entered API key.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.listeningSettingsLambda34(
    service: SpeechService?,
    providerMenuExpanded: MutableState<Boolean>,
    providerState: MutableState<String>,
    voiceIdState: MutableState<String>,
    screen: Screen,
    apiKeyState: MutableState<String>
) {
    // The field is the menu anchor and is read-only with a no-op onValueChange, so tapping it only
    // toggles the menu. The trailing icon and the menu read the same flag, which keeps the arrow
    // and the menu in step.
    OutlinedTextField(
        value = service?.label ?: "Choose a service",
        onValueChange = {},
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        readOnly = true,
        label = { Text("Speech service") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(listeningSettingsLambda20(providerMenuExpanded)) }
    )
    // Tapping outside or pressing back triggers onDismissRequest, which writes false and closes
    // the menu.
    ExposedDropdownMenu(
        expanded = listeningSettingsLambda20(providerMenuExpanded),
        onDismissRequest = { listeningSettingsLambda21(providerMenuExpanded, false) }
    ) {
        for (option in SpeechCatalog.all) {
            DropdownMenuItem(
                text = {
                    Text(option.label + if (screen.configuredProviders.contains(option.id)) " \u00b7 key saved" else "")
                },
                onClick = {
                    listeningSettingsLambda12(providerState, option.id)
                    // Keep the configured voice for the current provider, otherwise take the first voice offered.
                    listeningSettingsLambda15(
                        voiceIdState,
                        if (option.id == screen.config.speechProvider) {
                            screen.config.hostedVoice
                        } else {
                            // A provider that offers no voices gives an empty voice id here.
                            option.voices.firstOrNull()?.id ?: ""
                        }
                    )
                    listeningSettingsLambda24(apiKeyState, "")
                    listeningSettingsLambda21(providerMenuExpanded, false)
                }
            )
        }
    }
}

// Read-only voice picker for the selected provider.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.listeningSettingsLambda36(
    voices: List<SpeechVoice>,
    hasVoices: Boolean,
    selectedVoiceId: String,
    providerState: MutableState<String>,
    voiceMenuExpanded: MutableState<Boolean>,
    voiceSelectionState: MutableState<Boolean>,
    pendingVoiceState: MutableState<String?>
) {
    // The label falls back in a fixed order. A voice whose id matches wins. Otherwise the provider
    // "elevenlabs" shows "Custom voice" even when voices exist. Otherwise the field shows "Choose
    // a voice" if voices exist, else "Default installed voice". For example, an unknown id with
    // provider "elevenlabs" gives "Custom voice".
    val label = voices.firstOrNull { it.id == selectedVoiceId }?.label ?: when {
        listeningSettingsLambda11(providerState) == "elevenlabs" -> "Custom voice"
        hasVoices -> "Choose a voice"
        else -> "Default installed voice"
    }
    OutlinedTextField(
        value = label,
        onValueChange = {},
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        readOnly = true,
        label = { Text("Voice") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(listeningSettingsLambda17(voiceMenuExpanded)) }
    )
    ExposedDropdownMenu(
        expanded = listeningSettingsLambda17(voiceMenuExpanded),
        onDismissRequest = { listeningSettingsLambda18(voiceMenuExpanded, false) }
    ) {
        // The menu items are built by listeningSettingsLambda36_4, which receives this menu scope
        // as its last argument.
        listeningSettingsLambda36_4(hasVoices, voiceSelectionState, voices, pendingVoiceState, voiceMenuExpanded, providerState, this)
    }
}

/**
 * Each accessor below just reads or writes .value. A read made during composition subscribes the
 * caller to recomposition when that state changes.
 */
private fun listeningSettingsLambda2(state: MutableState<String>) = state.value

private fun listeningSettingsLambda5(state: MutableFloatState) = state.floatValue

private fun listeningSettingsLambda8(state: MutableState<Boolean>) = state.value

private fun listeningSettingsLambda9(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun listeningSettingsLambda11(state: MutableState<String>) = state.value

private fun listeningSettingsLambda14(state: MutableState<String>) = state.value

private fun listeningSettingsLambda17(state: MutableState<Boolean>) = state.value

private fun listeningSettingsLambda18(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun listeningSettingsLambda20(state: MutableState<Boolean>) = state.value

private fun listeningSettingsLambda21(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun listeningSettingsLambda23(state: MutableState<String>) = state.value

private fun listeningSettingsLambda26(state: MutableState<String?>) = state.value

private fun listeningSettingsOpenSettings(context: Context, savedMessage: MutableState<String?>, intent: Intent) {
    // runCatching turns a failed startActivity into a Result instead of a crash, for example when
    // no installed activity handles the intent.
    val opened = runCatching { context.startActivity(intent) }
    // A failure stores a hint about Android Settings, and a successful launch passes null.
    listeningSettingsLambda27(savedMessage, if (opened.exceptionOrNull() != null) "Open Android Settings to manage sound or text-to-speech voices." else null)
}

private fun listeningSettingsSave(
    station: Station,
    serviceIdState: MutableState<String>,
    rateState: MutableFloatState,
    enabledState: MutableState<Boolean>,
    providerState: MutableState<String>,
    voiceIdState: MutableState<String>,
    apiKeyState: MutableState<String>
) {
    // The arguments are passed positionally, so their order must match saveListening's parameters.
    // The trailing lambda calls listeningSettingsLambda24 with apiKeyState and an empty string
    // whenever saveListening invokes it.
    station.saveListening(
        listeningSettingsLambda2(serviceIdState),
        listeningSettingsLambda5(rateState),
        listeningSettingsLambda8(enabledState),
        listeningSettingsLambda11(providerState),
        listeningSettingsLambda14(voiceIdState),
        listeningSettingsLambda23(apiKeyState),
        { listeningSettingsLambda24(apiKeyState, "") }
    )
}
