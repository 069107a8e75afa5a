/*
 * Draws the gadget's whole screen from a Station. It collects the station's screen state and the
 * speech state, and keeps its own navigation in Compose state: the page, the draft
 * text. One-shot requests from the station switch the page and are then consumed, and everything
 * goes to Page. The tool-approval dialog is layered over the surface. MainActivity shows it, and a
 * task notification's intent opens Tasks through the station.
 */
package com.norveren.gadgetwatch

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norveren.publicdata.OutdoorReading
import kotlin.text.Charsets

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val station = (application as GadgetApplication).station
        openTasks(intent)
        setContent { GadgetTheme { Gadget(station) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openTasks(intent)
    }

    // BackgroundDelivery.show marks a task notification's intent with EXTRA_OPEN_TASKS.
    private fun openTasks(intent: Intent?) {
        if (intent?.getBooleanExtra(BackgroundDelivery.EXTRA_OPEN_TASKS, false) == true) {
            (application as GadgetApplication).station.openTasks()
        }
    }
}

// A watch counts as connected when the configured watch is among the connected ones.
private val Screen.connected get() = watches.any { it.id == config.watchId }

@Composable
fun Gadget(station: Station) {
    // collectAsState turns both flows into Compose state, so each emission recomposes this
    // function with the latest values.
    val screenState by station.state.collectAsState()
    val speech by station.speech.state.collectAsState()
    // page and draft are rememberSaveable, so they survive activity recreation.
    val pageState = rememberSaveable { mutableStateOf("chat") }
    var page by pageState
    var draft by rememberSaveable { mutableStateOf("") }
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
    // Back returns to the chat page.
    BackHandler(enabled = page != "chat") {
            page = "chat"
            // Returning from any non-chat page also asks the station to clear agent status.
            station.clearAgentStatus()
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        TableSurface {
            Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp)) {
                MarqueeStrip(connected = screenState.connected)

                this@BoxWithConstraints.Page(
                        page = pageState,
                        draft = draft,
                        onDraft = { draft = it },
                        speech = speech,
                        screenState = screenState,
                        station = station,
                    )
            }
        }
    }
    // Called on every composition regardless of page, with the current state and the station.
    ToolApprovalDialog(screenState, station)
}

/*
 * Stores the given tab, clears the turn being read, then calls the station's clearAgentStatus.
 */
internal fun selectTab(
    tab: String,
    station: Station,
    selectedTab: MutableState<String>,
    reading: MutableState<String?>
) {
    selectedTab.value = tab
    reading.value = null
    station.clearAgentStatus()
}

/*
 * Draws the chat screen as one lazy column of three parts: a footer of controls and status lines,
 * the turns, and a settings header. The caller owns the selection and the input text. It passes
 * them in as values, each with a change callback. Sending, retrying, cancelling and stopping
 * playback are all handed to the Station. The picked turn id sets the mode: a null or unknown id
 * gives the bottom-up thread view with the message box, and a known id gives a top-down view of
 * that one turn with Retry and Close. The height from the BoxWithConstraints scope only decides
 * how many lines the input may grow to.
 */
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
                    // Continuing resumes the turn's thread with its question in the draft.
                    TextButton(onClick = {
                        station.resume(selectedTurn.thread)
                        onInputChange(selectedTurn.question)
                        onSelectedTurnId(null)
                    }) { Text("Continue this conversation") }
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
                        TabFocusHandler(focusManager)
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
                                        station.ask(text)
                                        // The input is cleared only after ask was called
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
                TurnView(turn, station = station, speech = speech, selected = turn.id == selectedTurnId, onSelect = onSelectedTurnId, onEdit = onInputChange)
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

/*
 * Renders one question-and-reply turn as a card. The question sits in a tinted box, followed by
 * either the reply with its sources, tools, listen and report controls, or an error or waiting
 * line. Reading aloud and reporting are handed to the given Station. SpeechState decides the
 * button label and whether the status text appears. The dialog and reveal flags are saved under
 * the turn id, so they survive configuration changes and start fresh when the card shows a
 * different turn.
 */
/**
 * The onEdit and onSettings callbacks are reachable only when the turn's state is neither
 * "working" nor "ready".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TurnCard(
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
                ReportedReplyNotice(onShow = { reported = true })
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
                        onReported = { reason ->
                            reported = false
                            station.reportTurn(turn.id, reason)
                        },
                        onClose = { report = false },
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

// The surface the whole screen is drawn on.
@Composable
private fun TableSurface(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
}

// One line above the page that says whether the chosen watch is connected.
@Composable
private fun MarqueeStrip(connected: Boolean) {
    Text(
        if (connected) "Watch connected" else "No watch connected",
        modifier = Modifier.fillMaxWidth(),
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * The header with the chat, tasks and settings bar over the page body. The chat is the home page;
 * a turn opened from History is shown alone in it until it is closed.
 */
@Composable
private fun BoxWithConstraintsScope.Page(
    page: MutableState<String>,
    draft: String,
    onDraft: (String) -> Unit,
    speech: SpeechState,
    screenState: Screen,
    station: Station,
) {
    val screen = rememberUpdatedState(screenState)
    val reading = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmDeleteAll = remember { mutableStateOf(false) }
    gadgetContent(station, screen, reading, page, confirmDeleteAll) {
        Column {
            if (reading.value == null && screenState.turns.none { it.thread == screenState.thread }) AskPanel(page, screenState)
            TextButton(onClick = { page.value = "history" }) { Text("History") }
            this@gadgetContent.ChatContent(screenState, { station.saveConfig(it, "") }, station, speech, reading.value, { reading.value = it }, draft, onDraft)
        }
    }
    if (confirmDeleteAll.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAll.value = false },
            confirmButton = { HistoryButton(station, reading, confirmDeleteAll) },
            dismissButton = { DismissButton(confirmDeleteAll) },
            title = { Text("Delete saved conversations?") },
            text = { Text("This deletes chat history from this phone. Provider settings and keys are kept.") },
        )
    }
}

// The chat's header: which watch is connected, and New chat.
@Composable
private fun ChatSettings(
    config: Config,
    watch: Watch?,
    thread: String,
    onConfigChange: (Config) -> Unit,
    station: Station,
    selectedTurnId: String?,
    onSelectedTurnId: (String?) -> Unit,
    modifier: Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (watch != null) "${watch.name} connected" else "Phone chat is ready \u2022 watch optional",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
        )
        TextButton(onClick = { station.newConversation() }) { Text("New chat") }
    }
}

// One turn in the chat. Tapping it shows it alone, with Retry; Edit puts its question in the draft.
@Composable
private fun TurnView(
    turn: Turn,
    station: Station,
    speech: SpeechState,
    selected: Boolean,
    onSelect: (String?) -> Unit,
    onEdit: (String) -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp).clickable(enabled = !selected) { onSelect(turn.id) }) {
        TurnCard(turn, station, speech, onEdit = { onSelect(null); onEdit(turn.question) }, onSettings = { station.openSettings() })
    }
}

@Composable
private fun Response(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
}

// Numbered sources, each opening its page, then the search suggestions when there are any.
@Composable
private fun ResponseSources(sources: List<SourceCitation>, searchSuggestions: String) {
    val uriHandler = LocalUriHandler.current
    sources.forEachIndexed { index, source ->
        TextButton(onClick = { runCatching { uriHandler.openUri(source.url) } }) {
            Text("${index + 1}. ${source.title.ifBlank { source.url }}")
        }
    }
    if (searchSuggestions.isNotBlank()) Text(searchSuggestions, style = MaterialTheme.typography.bodySmall)
}

// Server tools are named mcp_<16 hex>_<tool>; the tag is dropped as in the status line.
internal fun toolDisplayName(name: String): String = name.replace(Regex("""mcp_[a-f0-9]{16}_"""), "")

// The Outside brief readings an answer used, each with its place, status and provider.
@Composable
private fun OutsideBriefEvidence(readings: List<OutdoorReading>) {
    val now = System.currentTimeMillis()
    readings.forEach { reading ->
        Text(
            "${reading.title} · ${reading.place} · ${OutsideBrief.status(reading, now)} · ${reading.provider}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
