/*
 * Builds part of the Gadget chat screen: a status row, an agent chooser row and the lazy list of
 * chat items. The status row's label and button text follow the screen's configured flag and any
 * connected watch. chatItems lays out the list items, moving the footer and actions items between
 * the two ends of the list depending on bottomAnchored. Small helpers pass user actions on to
 * Station and set or clear the shared handoff, draft and panel states.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// This file holds part of the MainActivity top-level code: the status row of the
// Gadget screen and the lazy chat list with its header and footer items.
// Members from other parts that this code uses:
//   private fun draftQuestion(state: MutableState<String?>): String?
//   @Composable private fun chatIntroduction(state: MutableState<String?>, state1: State<Screen>, itemScope: LazyItemScope)
//   private fun currentScreen(state: State<Screen>): Screen
//   internal fun setPanel(state: MutableState<String?>, s: String)
//   internal fun setDraft(state: MutableState<String?>, s: String)
//   internal fun setHandoff(state: MutableState<String?>, s: String?)

@Composable
private fun statusRow(
    watch: Watch?,
    panelState: MutableState<String?>,
    screenState: State<Screen>,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            when {
                // An unconfigured screen takes priority, so the setup prompt shows even when a
                // watch is connected.
                !currentScreen(screenState).configured -> "Set up answers to chat"
                watch != null -> "${watch.name} connected"
                else -> "Phone chat is ready \u2022 watch optional"
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
        )
        // Both button labels open the same "settings" panel; only the text changes with the
        // configured flag.
        TextButton(onClick = { setPanel(panelState, "settings") }) {
            Text(if (!currentScreen(screenState).configured) "Set up" else "Manage")
        }
    }
}

private fun acceptHandoff(text: String, station: Station, handoffState: MutableState<String?>) {
    // The accepted text is stored in the handoff state before the station is told to dismiss its
    // handoff.
    setHandoff(handoffState, text)
    station.dismissHandoff()
}

@Composable
private fun FlowRowScope.agentChooser(station: Station, screenState: State<Screen>) {
    AgentProfilePicker(currentScreen(screenState), station)
    TextButton(
        onClick = { station.openSettings("Tools") },
        modifier = Modifier.requiredHeightIn(min = 48.dp),
    ) {
        Text("Manage apps and services")
    }
}

private fun startNewConversation(station: Station, handoffState: MutableState<String?>) {
    // Handoff text is cleared before the station starts the new conversation, so earlier handoff
    // text does not stay in the state.
    setHandoff(handoffState, null)
    station.newConversation()
}

private fun LazyListScope.chatItems(
    bottomAnchored: Boolean,
    turns: List<Turn>,
    latestTurnDetails: @Composable () -> Unit,
    agentChooser: @Composable () -> Unit,
    panelState: MutableState<String?>,
    screenState: State<Screen>,
    station: Station,
    draftSeed: MutableState<String?>,
    seed: MutableState<String?>,
    updatingUrl: State<String?>,
) {
    // With bottomAnchored true the order is footer, introduction if there are no turns, turns,
    // then actions; with false it is actions, introduction, turns, then footer. Each key appears
    // only once in either order, so the keys stay unique.
    if (bottomAnchored) {
        item(key = "chat-footer") { latestTurnDetails() }
    }
    if (!bottomAnchored) {
        item(key = "chat-actions") { agentChooser() }
    }
    if (turns.isEmpty()) {
        item(key = "chat-introduction") { chatIntroduction(panelState, screenState, this) }
    }
    // Turns are shown in the reverse of their list order and keyed by id, so each Turn id must be
    // unique, as lazy lists require.
    items(
        turns.asReversed(),
        key = { turn: Turn -> turn.id },
    ) { turn ->
        ChatMessage(
            turn = turn,
            current = turn.thread == station.thread,
            onResume = { resumeTurn(station, turn, seed) },
            onDraft = { draftText ->
                setDraft(draftSeed, draftText)
                setPanel(panelState, "chat")
            },
            updatingUrl = updatingUrl,
        )
    }
    if (bottomAnchored) {
        item(key = "chat-actions") { agentChooser() }
    }
    if (!bottomAnchored) {
        item(key = "chat-footer") { latestTurnDetails() }
    }
}

private fun resumeTurn(station: Station, turn: Turn, seed: MutableState<String?>) {
    station.resume(turn.thread)
    // Resuming a turn also resets the seed state to null through setHandoff.
    setHandoff(seed, null)
}

private fun askDraft(station: Station, draftState: MutableState<String?>) {
    // draftQuestion may return null, and that value is passed to ask unchanged; the callback reads
    // the draft again so it can compare it with the text that was sent.
    val text = draftQuestion(draftState)
    station.ask(text) {
        // Leave a fresh draft untouched.
        if (draftQuestion(draftState) == text) setDraft(draftState, "")
    }
}
