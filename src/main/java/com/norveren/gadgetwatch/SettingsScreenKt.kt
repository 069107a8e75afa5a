/*
 * Builds the buttons and prompt text for a provider API key setting. The "Get key" button opens
 * the selected provider's link. "Remove key" calls setAnswerFlag with true on switchConfirmState,
 * and "Save" and "Cancel" call it with false, so all three share that state. Save copies the
 * screen config with four edited values and then hands it to station.saveConfig.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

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
    // Without a selected spec, the prompt names the provider through answerState1 instead of a
    // label.
    val name = selectedSpec?.label ?: answerState1(providerState)
    Text("Remove $name key?")
}

@Composable
private fun saveButton(
    station: Station,
    screen: Screen,
    providerState: MutableState<String>,
    secondState: MutableState<String>,
    thirdState: MutableState<String>,
    fourthState: MutableState<String>,
    switchConfirmState: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            saveAndClose(
                station,
                screen,
                providerState,
                secondState,
                thirdState,
                fourthState,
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
    secondState: MutableState<String>,
    thirdState: MutableState<String>,
    fourthState: MutableState<String>,
    switchConfirmState: MutableState<Boolean>,
) {
    station.saveConfig(
        screen.config.copy(
            answerState1(providerState),
            answerState4(secondState),
            answerState7(thirdState),
            answerState10(fourthState)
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
