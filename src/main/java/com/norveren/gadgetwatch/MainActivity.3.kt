/*
 * Draws the chat screen as one lazy column of three parts: a footer of controls and status lines,
 * the turns, and a settings header. The caller owns the selection and the input text. It passes
 * them in as values, each with a change callback. Sending, retrying, cancelling and stopping
 * playback are all handed to the Station. The picked turn id sets the mode: a null or unknown id
 * gives the bottom-up thread view with the message box, and a known id gives a top-down view of
 * that one turn with Retry and Close. The height from the BoxWithConstraints scope only decides
 * how many lines the input may grow to.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.text.Charsets

@Composable
private fun BoxWithConstraintsScope.ChatContent(
    screen: Screen,
    onConfigChange: (Config) -> Unit,
    station: Station,
    speech: SpeechState,
    selectedTurnId: String?,
    onSelectedTurnId: (String?) -> Unit,
    input: String,
    onInputChange: (String) -> Unit,
) {
    // The watch is null when no listed watch has the configured id, and ChatSettings gets that
    // null as it is.
    val watch = screen.watches.firstOrNull { it.id == screen.config.watchId }
    // A null id and an id that matches no turn both leave selectedTurn null, so a stale selection
    // falls back to the thread view.
    val selectedTurn = screen.turns.firstOrNull { it.id == selectedTurnId }
    val transcript = if (selectedTurn != null) {
        listOf(selectedTurn)
    } else {
        // Only turns whose thread equals the screen's current thread are kept, in their list
        // order.
        screen.turns.filter { it.thread == screen.thread }
    }
    // No turn picked: the whole thread is shown.
    val threadView = selectedTurn == null
    // Example: a 200.dp tall box gives a one-line field, while a box of exactly 240.dp already
    // allows four lines.
    val shortHeight = maxHeight < 240.dp
    // Short windows get a single-line input.
    val maxInputLines = if (shortHeight) 1 else 4

    // Kept as a lambda so it can be placed as a lazy item; it is only added in the thread view.
    val header: @Composable () -> Unit = {
        ChatSettings(
            config = screen.config,
            watch = watch,
            thread = screen.thread,
            onConfigChange = onConfigChange,
            station = station,
            selectedTurnId = selectedTurnId,
            onSelectedTurnId = onSelectedTurnId,
            integrations = screen.integrations,
            hasGoogleToken = screen.hasGoogleToken,
            modifier = Modifier.padding(16.dp),
        )
    }

    val detail: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.Start) {
            if (selectedTurn != null) {
                FlowRow(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // The retry callback receives the retried turn and selects its id, so the view
                    // moves from the old turn to the new one.
                    TextButton(onClick = remember(station, selectedTurn, onSelectedTurnId) {
                        { station.retryTurn(selectedTurn) { turn -> onSelectedTurnId(turn.id) } }
                    }) { Text("Retry") }
                    // Clearing the selection returns to the thread view, which brings the input
                    // row back.
                    TextButton(onClick = remember(onSelectedTurnId) { { onSelectedTurnId(null) } }) {
                        Text("Close")
                    }
                }
            }

            // The playback row shows only while speech.active is non-null, and Stop hands the
            // ending of playback to the station.
            if (speech.active != null) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = speech.status,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = remember(station) { { station.stopPhonePlayback() } }) {
                        Text("Stop")
                    }
                }
            }

            // Announced politely to screen readers when it changes.
            if (screen.audioStatus.isNotBlank()) {
                Text(
                    text = screen.audioStatus,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The visible status drops mcp_<16 hex>_ tags.
            val visibleStatus = screen.status.replace(
                Regex("""mcp_[a-f0-9]{16}_"""),
                "",
            )
            // Only lowercase hex matches, so "mcp_0123456789abcdef_lookup" shows as "lookup" while
            // a tag with uppercase hex stays. This line is drawn even when the status is empty.
            Text(
                text = visibleStatus,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodySmall,
            )

            // The input row exists only in the thread view; a picked turn offers nothing but Retry
            // and Close.
            if (selectedTurn == null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val focusManager = LocalFocusManager.current
                    // The key handler is rebuilt only when the focus manager changes.
                    val keyHandler = remember(focusManager) {
                        footerKeyHandler(focusManager)
                    }
                    // Edits that would push the input past 8000 UTF-8 bytes are ignored.
                    val cappedOnInputChange = remember(onInputChange) {
                        { value: String ->
                            if (value.toByteArray(Charsets.UTF_8).size <= 8000)
                                // An edit past the cap is dropped whole, not cut short, and the
                                // field keeps its old text. Example: 4000 two-byte characters fill
                                // the 8000 bytes exactly, so one more such character is refused.
                                onInputChange(value)
                        }
                    }
                    // The field is disabled while busy, so the text cannot change until the turn
                    // ends or is cancelled.
                    OutlinedTextField(
                        value = input,
                        onValueChange = cappedOnInputChange,
                        modifier = Modifier
                            .weight(1f)
                            .onPreviewKeyEvent(keyHandler),
                        enabled = !screen.busy,
                        label = { Text("Message") },
                        maxLines = maxInputLines,
                    )
                    // While busy, Cancel takes the place of Send.
                    if (screen.busy) {
                        Button(
                            onClick = remember(station) { { station.cancel() } },
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text("Cancel") }
                    } else {
                        // Send needs text that is not blank and a configured screen; input of only
                        // whitespace keeps it disabled.
                        val sendEnabled = input.isNotBlank() && screen.configured
                        Button(
                            onClick = remember(input, station) {
                                {
                                    // The lambda is keyed on input so it reads the current text.
                                    // Trimming and checking again keeps whitespace from ever being
                                    // sent.
                                    val text = input.trim()
                                    if (text.isNotEmpty()) {
                                        station.startTurn(text)
                                        // The input is cleared only after startTurn was called
                                        // with non-empty text.
                                        onInputChange("")
                                    }
                                }
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = sendEnabled,
                        ) { Text("Send") }
                    }
                }
            }
        }
    }
    // A change to any of these keys rebuilds the item lambda, so the list reads fresh screen,
    // selection and input values.
    val content: LazyListScope.() -> Unit = remember(
        threadView,
        transcript,
        screen,
        onConfigChange,
        station,
        speech,
        selectedTurnId,
        onSelectedTurnId,
        input,
    ) {
        {
            // Items are added as footer, then turns, then header. With reverseLayout in the thread
            // view, the footer sits at the bottom and the header at the top. In the single-turn
            // view, the footer with Retry and Close sits above the turn.
            item { detail() }
            // Turn ids are the lazy keys, so they must be unique within the transcript; Compose
            // rejects duplicate keys.
            items(transcript, key = { it.id }) { turn ->
                TurnView(turn, station = station, speech = speech, selected = turn.id == selectedTurnId, onSelect = onSelectedTurnId)
            }
            // The settings header is only part of the thread view.
            if (threadView) {
                item { header() }
            }
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("chat-content"),
        contentPadding = PaddingValues(vertical = 8.dp),
        // The thread view runs bottom-up; a single picked turn reads top-down.
        reverseLayout = threadView,
        verticalArrangement = if (transcript.isEmpty()) {
            // With no turns, the remaining items are pinned to the top edge rather than left to
            // the layout's default side.
            Arrangement.spacedBy(16.dp, Alignment.Top)
        } else {
            Arrangement.spacedBy(16.dp)
        },
        content = content,
    )
}
