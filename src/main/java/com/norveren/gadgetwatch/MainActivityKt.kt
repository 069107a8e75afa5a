/*
 * Builds the main screen's scaffold, with a title header above the content and a three-tab
 * navigation bar below it. Both bars are dropped when a short screen has the keyboard open. The
 * composable reads the active tab from selectedTab and changes it only through selectTab,
 * passing along the shared selectedTab and reading state. The remaining state holders are not
 * read here; they go, with the Scaffold's inner padding, to GadgetBody, which draws the body.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on BoxWithConstraintsScope so that maxHeight from the incoming constraints is available
 * for the compact-height check.
 */
@Composable
internal fun BoxWithConstraintsScope.gadgetContent(
    station: Station,
    gadgetState: State<Screen>,
    reading: MutableState<String?>,
    selectedTab: MutableState<String>,
    confirmDeleteAll: MutableState<Boolean>,
    home: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // For example, a maxHeight of 550.dp counts as compact, so an open keyboard with a 300 px
    // bottom inset hides both bars; at 700.dp the inset is never read, imeBottom stays 0, and the
    // bars always show.
    val isCompactHeight = maxHeight < 600.dp
    // The keyboard insets are only consulted on short screens
    val imeBottom = if (isCompactHeight) WindowInsets.ime.getBottom(LocalDensity.current) else 0
    // Hide chrome only when the keyboard is open and the screen is short
    val hideChrome = isCompactHeight && imeBottom > 0
    // Each slot checks hideChrome on its own, so with the keyboard up the Scaffold's top and
    // bottom slots are empty and the content gets the whole height.
    Scaffold(
        topBar = {
            if (!hideChrome) {
                Surface(
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    // The Box spans the full width and pads below the status bar, while TopCenter
                    // centres the narrower column on wide screens.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .statusBarsPadding(),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // The width is capped at 840.dp, and the vertical padding drops from 12.dp
                        // to 8.dp on compact screens to save height.
                        Column(
                            modifier = Modifier
                                .widthIn(max = 840.dp)
                                .fillMaxWidth()
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = if (isCompactHeight) 8.dp else 12.dp,
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Marked as a semantic heading so accessibility services can jump to
                            // it.
                            Text(
                                "Agent Command".uppercase(),
                                modifier = Modifier.semantics { heading() },
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp,
                            )
                            // The subtitle follows selectedTab; "history" gets its own text even
                            // though the bar offers no history item, and any unmatched value falls
                            // back to "Chat".
                            Text(
                                when (selectedTab.value) {
                                    "tasks" -> "Background tasks"
                                    "history" -> "Saved conversations"
                                    "settings" -> "Settings"
                                    else -> "Chat"
                                },
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            if (!hideChrome) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // Each pair holds a tab key and its visible label; the key is what selectedTab
                    // is compared with and what selectTab receives.
                    listOf("chat" to "Chat", "tasks" to "Tasks", "settings" to "Settings").forEach { (tab, label) ->
                        val selected = selectedTab.value == tab
                        // Remembering the lambda keeps the same click handler across
                        // recompositions until one of the keys changes; the state holders act as
                        // keys as objects, not by their current values.
                        val onClick = remember(selectedTab, tab, reading, station) {
                            { selectTab(tab, station, selectedTab, reading) }
                        }
                        // Selected colours come from the theme, and the indicator uses
                        // primaryContainer to match the header surface.
                        NavigationBarItem(
                            selected = selected,
                            onClick = onClick,
                            icon = { NavIcon(tab) },
                            label = { Text(label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                selectedTextColor = MaterialTheme.colorScheme.onSurface,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        GadgetBody(padding, station, gadgetState, reading, selectedTab, confirmDeleteAll, home)
    }
}

/*
 * Lays out the Gadget screen body inside the caller's padding, centred and capped at 840 dp wide.
 * It picks the content from the shared screen state and the tab string: a status message until
 * loading finishes, then settings, tasks, a history list, or the caller's home content. The
 * history list reports back only through the shared MutableStates. A card tap stores the turn id
 * and switches the tab to chat, while Delete all just raises the confirmation flag for the caller to
 * handle.
 */
// Padded body of the Gadget screen: the loading message, the settings, tasks and history
// tabs, and the main screen for every other tab.
@Composable
private fun GadgetBody(
    padding: PaddingValues,
    station: Station,
    screenState: State<Screen>,
    reading: MutableState<String?>,
    tab: MutableState<String>,
    confirmDeleteAll: MutableState<Boolean>,
    home: @Composable BoxWithConstraintsScope.() -> Unit
) {
    // The padding is marked as consumed before imePadding, so the keyboard inset adds only what
    // the padding does not already cover and the space is not counted twice.
    Box(
        modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn caps the width before fillMaxWidth, so the column fills narrow screens but stops
        // at 840 dp and sits centred by the Box's TopCenter alignment.
        Column(Modifier.fillMaxHeight().widthIn(max = 840.dp).fillMaxWidth()) {
            // Until the state reports loaded, the tab value is ignored and only the status text
            // shows.
            if (!screenState.value.loaded) {
                Text(screenState.value.status, Modifier.padding(24.dp))
            } else {
                // Any tab string not listed here, including "home", falls through to the home
                // content.
                when (tab.value) {
                    "settings" -> SettingsScreen(screenState.value, station)
                    "tasks" -> TasksScreen(screenState.value, station)
                    "history" -> LazyColumn(
                        modifier = Modifier.fillMaxSize().testTag("history-content"),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Lazy list keys must be unique, so turn ids must never equal the two
                        // fixed heading keys.
                        item(key = "history-heading") {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "Saved on this phone",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // This button only sets the shared flag; the caller reads
                                // confirmDeleteAll to ask for confirmation and delete. It is
                                // disabled when there are no turns.
                                TextButton(
                                    onClick = { confirmDeleteAll.value = true },
                                    enabled = screenState.value.turns.isNotEmpty()
                                ) {
                                    Text("Delete all")
                                }
                            }
                        }
                        item(key = "history-introduction") {
                            Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The null content description keeps this decorative art out of
                                // accessibility services.
                                Image(
                                    painterResource(R.drawable.art_history),
                                    contentDescription = null,
                                    modifier = Modifier.size(96.dp)
                                )
                                Text(
                                    if (screenState.value.turns.isEmpty()) {
                                        "Your conversations will be saved here."
                                    } else {
                                        "Recent questions, kept on this phone. Tap one to read or listen."
                                    },
                                    modifier = Modifier.weight(1f).padding(start = 16.dp)
                                )
                            }
                        }
                        // Newest turns first
                        val turns = screenState.value.turns.asReversed()
                        // Keying by turn id keeps each card tied to its turn as new turns are
                        // prepended. With stored turns [a, b, c], the reversed view puts c at
                        // index 0.
                        items(count = turns.size, key = { index -> turns[index].id }) { index ->
                            // The turn id is stored before the tab switches to "chat", so the
                            // next recomposition shows the home content with the opened turn.
                            TurnItem(turns, index, reading, tab)
                        }
                    }
                    else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                        // home runs in the BoxWithConstraints scope, so it can size itself from
                        // the maxWidth and maxHeight left after padding.
                        home()
                    }
                }
            }
        }
    }
}

/*
 * Composables for the main screen's empty state, the buttons of the history-clear dialog and the
 * navigation icons. None of them hold state of their own. Callers pass MutableState holders, and
 * the buttons write to them, so the page route, the selected history entry and the dialog flag
 * change in the caller and drive its recomposition. AskPanel reads app.configured and the profile
 * mode on each recomposition to pick its hint text.
 */
/** Empty-state panel: art, headline and a hint that depends on setup and profile mode. */
@Composable
internal fun AskPanel(
    page: MutableState<String>,
    app: Screen,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription marks the art as decorative, so screen readers skip it.
        // heightIn caps it at 220dp on tall screens.
        Image(
            painter = painterResource(R.drawable.art_ask),
            contentDescription = null,
            modifier = Modifier
                .heightIn(max = 220.dp)
                .fillMaxWidth(),
        )
        Text(
            "Ask from your watch.",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(top = 12.dp),
        )
        // Only the exact string "host" counts here. Every other mode gets the phone-side wording.
        val viaHost = app.agents.profile().mode == "host"
        // The unconfigured cases are checked first, so setup advice wins over the usage hint. For
        // example, configured=false with mode "host" shows the pairing text, while configured=true
        // with mode "host" shows the Tasks text.
        Text(
            when {
                !app.configured && viaHost ->
                    "This profile sends work to your computer. Pair it in " +
                        "Settings, Connections first."
                !app.configured ->
                    "Speak from your Pebble, or type here. First choose what " +
                        "answers in Settings, Answers: a provider account with " +
                        "your own API key, or a model that runs on this phone " +
                        "and needs no key."
                viaHost ->
                    "This profile sends work to your computer. Check Tasks " +
                        "for replies and approvals."
                else ->
                    "Speak from your Pebble, or type here. Choose skills and " +
                        "tools in your profile."
            },
            modifier = Modifier.padding(vertical = 12.dp),
        )
        // Shortcut to the settings page while nothing answers yet.
        if (!app.configured) {
            // Setting the route string to "settings" makes the caller that observes page switch
            // screens. The 48dp minimum height keeps the touch target usable.
            Button(
                onClick = { page.value = "settings" },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Set up answers") }
        }
    }
}

// Confirm and dismiss buttons for clearing the history.
@Composable
internal fun HistoryButton(
    station: Station, historySel: MutableState<String?>, showHistClear: MutableState<Boolean>,
) {
    // History is deleted first, then the dialog closes and the selection is cleared, so no view
    // keeps pointing at a removed entry.
    TextButton(onClick = {
        station.deleteHistory()
        showHistClear.value = false
        historySel.value = null
    }) { Text("Clear all") }
}

@Composable
internal fun DismissButton(showHistClear: MutableState<Boolean>) {
    // Only the dialog closes here. History and the selection stay as they were.
    TextButton(onClick = { showHistClear.value = false }) { Text("Cancel") }
}

@Composable
private fun NavIcon(name: String) {
    // Outlined glyphs drawn in the current content color.
    val c = LocalContentColor.current
    // An empty clearAndSetSemantics block hides the glyph from accessibility, so a label next to
    // it must name the destination. Shapes use a 24-unit grid scaled by s: a 72px-wide canvas
    // gives s = 3 and a stroke of 5.4px.
    androidx.compose.foundation.Canvas(
        modifier = Modifier
            .size(24.dp)
            .clearAndSetSemantics { },
        onDraw = {
            val s = size.width / 24f
            val stroke = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.8f * s)
            fun p(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(s * x, s * y)
            fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
                drawLine(c, p(x1, y1), p(x2, y2), strokeWidth = 1.8f * s)
            when (name) {
                "chat" -> {                 // speech bubble
                    // The bubble body spans x 3 to 21 and y 4 to 17 on the grid.
                    drawRect(
                        c,
                        topLeft = p(3f, 4f),
                        size = androidx.compose.ui.geometry.Size(18f * s, 13f * s),
                        style = stroke,
                    )
                    // This stroke and the next one go down from (7,17) to (7,21) and back up to
                    // (12,17), which forms the bubble's tail.
                    line(7f, 17f, 7f, 21f)
                    line(7f, 21f, 12f, 17f)
                    // Two lines of text inside the bubble, the second one shorter.
                    line(7f, 9f, 17f, 9f)
                    line(7f, 13f, 14f, 13f)
                }
                "tasks", "history" -> {     // clipboard
                    // The "tasks" and "history" names share this clipboard: a 14 by 18 board
                    // starting at (5,3), with three equal rules at y 8, 12 and 16.
                    drawRect(
                        c,
                        topLeft = p(5f, 3f),
                        size = androidx.compose.ui.geometry.Size(14f * s, 18f * s),
                        style = stroke,
                    )
                    line(8f, 8f, 16f, 8f)
                    line(8f, 12f, 16f, 12f)
                    line(8f, 16f, 16f, 16f)
                }
                else -> {                   // sliders
                    // Any other name, including an unknown one, gets sliders: three full-height
                    // tracks, each with a knob at a different height.
                    for (x in listOf(6f, 12f, 18f)) line(x, 3f, x, 21f)
                    for ((x, y) in listOf(6f to 8f, 12f to 16f, 18f to 10f)) {
                        // With no style given, drawCircle fills the knob, unlike the stroked
                        // outlines.
                        drawCircle(c, radius = 2.5f * s, center = p(x, y))
                    }
                }
            }
        },
    )
}
