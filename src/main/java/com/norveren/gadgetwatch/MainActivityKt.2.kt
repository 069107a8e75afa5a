/*
 * Lays out the Gadget screen body inside the caller's padding, centred and capped at 840 dp wide.
 * It picks the content from the shared screen state and the tab string: a status message until
 * loading finishes, then settings, tasks, a history list, or the caller's home content. The
 * history list reports back only through the shared MutableStates. A card tap stores the turn and
 * switches the tab to home, while Delete all just raises the confirmation flag for the caller to
 * handle.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Padded body of the Gadget screen: the loading message, the settings, tasks and history
// tabs, and the main screen for every other tab.
@Composable
private fun GadgetBody(
    padding: PaddingValues,
    station: Station,
    screenState: State<Screen>,
    openedTurn: MutableState<Turn?>,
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
                            val turn = turns[index]
                            // The turn is stored before the tab switches to "home", so the next
                            // recomposition shows the home content and it can read the opened
                            // turn.
                            Card(
                                onClick = {
                                    openedTurn.value = turn
                                    tab.value = "home"
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Column(Modifier.padding(16.dp)) {
                                    Text(turn.question)
                                }
                            }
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
