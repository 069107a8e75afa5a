/*
 * Composables for the main screen's empty state, the buttons of the history-clear dialog and the
 * navigation icons. None of them hold state of their own. Callers pass MutableState holders, and
 * the buttons write to them, so the page route, the selected history entry and the dialog flag
 * change in the caller and drive its recomposition. AskPanel reads app.configured and the profile
 * mode on each recomposition to pick its hint text.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Empty-state panel: art, headline and a hint that depends on setup and profile mode. */
@Composable
private fun AskPanel(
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
private fun HistoryButton(
    s: Station, historySel: MutableState<String?>, showHistClear: MutableState<Boolean>,
) {
    // History is deleted first, then the dialog closes and the selection is cleared, so no view
    // keeps pointing at a removed entry.
    TextButton(onClick = {
        s.deleteHistory()
        showHistClear.value = false
        historySel.value = null
    }) { Text("Clear all") }
}

@Composable
private fun DismissButton(showHistClear: MutableState<Boolean>) {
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
