/*
 * Builds one station's panel as a Compose column. It reads the current Screen through
 * screenOf(screenState) at each branch, so every section appears or hides as that state changes.
 * The sections are an optional surface, a handoff button, attachment chips, an attachment notice
 * and a row of reply actions. Clicks go to helper functions that receive the station and the
 * shared MutableState holders.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun gadgetColumn(
    station: Station,
    watch: Watch?,
    agents: List<AgentStatus>,
    turn: Turn?,
    activeScreen: MutableState<String>,
    screenState: State<Screen>,
    handoffState: MutableState<String?>,
) {
        Column {
            // Shown while not yet configured with agents present, or whenever a watch is set.
            if (!screenOf(screenState).configured && agents.isNotEmpty() || watch != null) {
                Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                    surfaceContent(watch, activeScreen, screenState)
                }
            }
            // When handoff is null, no button is emitted. Otherwise the non-null value is passed
            // on as wish.
            screenOf(screenState).handoff?.let { wish ->
                val handoffAction = remember(handoffState, wish, station) {
                    {
                        handoffAction(wish, station, handoffState)
                    }
                }
                OutlinedButton(
                    onClick = handoffAction,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                ) { Text("Meet with gadget owner") }
            }
            FlowRow(modifier = Modifier.padding(horizontal = 8.dp)) {
                // Passing the FlowRow scope as this lets attachmentChips emit its chips as
                // children of this row.
                attachmentChips(station, screenState, this)
            }
            // isNotBlank treats an empty or whitespace-only attachment as having none, so the
            // notice stays hidden.
            if (screenOf(screenState).agentAttachment.isNotBlank()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.padding(horizontal = 16.dp),
                ) {
                    Text("Reference attached to next question", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                    // The lambda is rebuilt only when station changes, so the Detach button clears
                    // attachments on the current station.
                    val clearAttachment = remember(station) { { station.agents.clearAttachment() } }
                    TextButton(onClick = clearAttachment) { Text("Detach") }
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            ) {
                // A null turn only drops the label; the Replies and Copy buttons below are still
                // shown.
                turn?.let {
                    Text("Saved reply", style = MaterialTheme.typography.titleMedium)
                }
                val openHistory = remember(activeScreen) { { navigateTo(activeScreen, "history") } }
                TextButton(onClick = openHistory) { Text("Replies") }
                val copyReply = remember(handoffState, station) {
                    {
                        attachedReplyClick(station, handoffState)
                    }
                }
                TextButton(
                    onClick = copyReply,
                    enabled = !screenOf(screenState).busy,
                ) {
                    Text("Copy for action")
                }
            }
        }
}
