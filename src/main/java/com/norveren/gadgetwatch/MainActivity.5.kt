/*
 * Renders one question-and-reply turn as a card. The question sits in a tinted box, followed by
 * either the reply with its sources, tools, listen and report controls, or an error or waiting
 * line. Reading aloud and reporting are handed to the given Station. SpeechState decides the
 * button label and whether the status text appears. The dialog and reveal flags are saved under
 * the turn id, so they survive configuration changes and start fresh when the card shows a
 * different turn.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The onEdit and onSettings callbacks are reachable only when the turn's state is neither
 * "working" nor "ready".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TurnCard(
    turn: Turn,
    station: Station,
    speech: SpeechState,
    onEdit: () -> Unit,
    onSettings: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Surface(
            color = MaterialTheme.colorScheme.primaryContainer,
            shape = MaterialTheme.shapes.large,
        ) {
            Text(
                turn.question,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Only a "ready" turn shows its answer. Every other state, including "working", falls
        // through to the else branch with the error or waiting text.
        if (turn.state == "ready") {
            // Whether the report dialog is open
            var report by rememberSaveable(turn.id) { mutableStateOf(false) }
            // Whether a reported reply is shown in full instead of the notice
            var reported by rememberSaveable(turn.id) { mutableStateOf(false) }
            // A non-blank turn.reported hides the reply behind a notice. Dismissing the notice
            // sets the flag and shows the reply in full.
            if (turn.reported.isNotBlank() && !reported) {
                ReportedReplyNotice(onDismiss = { reported = true })
            } else {
                Response(turn.answer)
                ResponseSources(
                    sources = turn.sources,
                    searchSuggestions = turn.searchSuggestions,
                )
                // distinct runs after mapping to display names, so repeated or same-named tools
                // appear once. For example, [x, x, y] becomes "X · Y".
                if (turn.toolsUsed.isNotEmpty()) {
                    Text(
                        "Used: ${turn.toolsUsed.map(::toolDisplayName)
                            .distinct()
                            .joinToString(" · ")}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // active is true only while the speech state's active id equals this turn's
                    // id. The same button then stops phone playback instead of starting a new read
                    // of this turn.
                    val active = speech.active == turn.id
                    OutlinedButton(
                        onClick = { if (active) station.stopPhonePlayback() else station.listen(turn) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(if (active) "Stop reading" else "Listen") }
                    // Report is offered only while the turn has no reported reason yet.
                    if (turn.reported.isBlank()) {
                        TextButton(
                            onClick = { report = true },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .semantics { contentDescription = "Report this reply" },
                        ) { Text("Report") }
                    } else {
                        TextButton(
                            onClick = { reported = false },
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text("See full reply") }
                    }
                }
                // The status line appears only while nothing is being read. The polite live region
                // lets screen readers announce changes without interrupting.
                if (speech.active == null) {
                    Text(
                        speech.status,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The subject pairs the question and answer with a provider label, falling back to the
            // raw provider id when the catalog has no match, plus the model and creation time.
            // Submitting clears reported, so the notice covers the reply once the turn carries a
            // reason.
            if (report) {
                ReplyReport.Subject(
                    turn.question, turn.answer,
                    "${ProviderCatalog.find(turn.provider)?.label ?: turn.provider} · ${turn.model}", turn.created,
                ).let { subject ->
                    ReplyReportDialog(
                        subject = subject,
                        onSubmit = { reason ->
                            reported = false
                            station.reportTurn(turn.id, reason)
                        },
                        onDismiss = { report = false },
                    )
                }
            }
        } else {
            // A non-blank error takes priority. Otherwise the turn is treated as still arriving.
            Text(
                turn.error.ifBlank { "Receiving your reply…" },
                modifier = Modifier.padding(horizontal = 4.dp),
                fontSize = 18.sp,
                lineHeight = 27.sp,
            )
        }
        // Outside readings are passed on in every state, ready or not.
        OutsideBriefEvidence(turn.outsideReadings)
        if (turn.state != "working" && turn.state != "ready") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onEdit) { Text("Edit question") }
                TextButton(onClick = onSettings) { Text("Open setup") }
            }
        }
        // This uses the same label fallback as the report subject, so an unknown provider still
        // shows its id.
        Text(
            "${ProviderCatalog.find(turn.provider)?.label ?: turn.provider} · ${turn.model}",
            modifier = Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
        HorizontalDivider()
    }
}
