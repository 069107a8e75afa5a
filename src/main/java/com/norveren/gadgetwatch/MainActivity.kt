/*
 * Draws the gadget's whole screen from a Station. It collects the station's screen state and the
 * speech transcript window, and keeps its own navigation in Compose state: the page, the draft
 * text, the open agent and the stop dialog. One-shot requests from the station switch the page and
 * are then consumed. An open agent is routed to the running-chat view or to a plain agent view,
 * and everything else goes to Page. The stop-confirmation dialog and the tool-approval dialog are
 * layered over the surface.
 */
package com.norveren.gadgetwatch

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Gadget(station: Station) {
    // collectAsState turns both flows into Compose state, so each emission recomposes this
    // function with the latest values.
    val screenState by station.state.collectAsState()
    val transcriptWindow by station.speech.state.collectAsState()
    // page, draft and viewingAgentId are rememberSaveable, so they survive activity recreation;
    // stopDialogShown uses plain remember, so an open stop dialog is lost on recreation.
    var page by rememberSaveable { mutableStateOf("chat") }
    var draft by rememberSaveable { mutableStateOf("") }
    var viewingAgentId by rememberSaveable { mutableStateOf<String?>(null) }
    var stopDialogShown by remember { mutableStateOf(false) }
    // A settings request from the station is a one-shot: open the settings page and consume it.
    LaunchedEffect(screenState.settingsRequested) {
        if (screenState.settingsRequested) {
            page = "settings"
            station.dismissSettings()
        }
    }
    // Same for a tasks request: open the tasks page once and consume it.
    LaunchedEffect(screenState.tasksRequested) {
        if (screenState.tasksRequested) {
            page = "tasks"
            station.dismissTasks()
        }
    }
    // Back first closes an open agent, then returns to the chat page.
    BackHandler(enabled = viewingAgentId != null || page != "chat") {
        if (viewingAgentId != null) {
            viewingAgentId = null
        } else {
            page = "chat"
            // Returning from any non-chat page also asks the station to clear agent status.
            station.clearAgentStatus()
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        TableSurface {
            Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp)) {
                MarqueeStrip(connected = screenState.connected)

                // Copying the delegated state into local vals lets Kotlin smart-cast them inside
                // the when branches, which delegated properties do not allow.
                val agentId = viewingAgentId
                val running = screenState.running
                when {
                    // The running check comes first, so an id that matches the running agent gets
                    // the view with decisions and a stop control, even if it is also in agents.
                    running != null && agentId == running.id -> {
                        RunningChatView(
                            running = running,
                            onBack = { viewingAgentId = null },
                            onCitation = station::openCitation,
                            onDecision = station::resolveDecision,
                            onStop = { stopDialogShown = true },
                        )
                    }
                    agentId != null -> {
                        val agent = screenState.agents.firstOrNull { it.id == agentId }
                        // A selected id missing from agents is cleared during composition; that
                        // state write triggers a recomposition that falls through to Page.
                        if (agent == null) {
                            viewingAgentId = null
                        } else {
                            // settled is false while the agent's id is still in openingIds.
                            AgentChatView(
                                agent = agent,
                                settled = agent.id !in screenState.openingIds,
                                onBack = { viewingAgentId = null },
                                onCitation = station::openCitation,
                            )
                        }
                    }
                    else -> Page(
                        page = page,
                        onPage = { page = it },
                        connected = screenState.connected,
                        draft = draft,
                        onDraft = { draft = it },
                        transcriptWindow = transcriptWindow,
                        onInstallSkill = station::installSkill,
                        onOpenAgent = { viewingAgentId = it.id },
                        onOpenTask = station::openTask,
                        onResendTask = station::resendTask,
                        onDeleteTask = { station.deleteTask(it.name) },
                        screenState = screenState,
                        station = station,
                    )
                }
            }
        }
    }
    // Stop reads viewingAgentId when clicked; onStop is wired only in the running view, where that
    // id equals the running agent's id. If it is null, nothing is stopped.
    if (stopDialogShown) {
        AlertDialog(
            onDismissRequest = { stopDialogShown = false },
            confirmButton = {
                TextButton(onClick = {
                    stopDialogShown = false
                    viewingAgentId?.let { station.stopAgent(it) }
                }) { Text("Stop") }
            },
            dismissButton = {
                TextButton(onClick = { stopDialogShown = false }) { Text("Cancel") }
            },
            title = { Text("Stop agent?") },
            text = { Text("The running agent will be stopped.") },
        )
    }
    // Called on every composition regardless of page, selected agent or stop dialog, with the
    // current state and the station.
    ToolApprovalDialog(screenState, station)
}
