/*
 * Renders one lazy-list entry: looks up the turn at the index, reads the current speech state,
 * remembers read and page action objects built from the caller's mutable states, and passes them
 * all to TurnCard inside a horizontally padded column.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class TurnItemContent(
    private val items: List<Turn>,
    private val station: Station,
    private val reading: MutableState<String?>,
    private val draft: MutableState<String>,
    private val page: MutableState<String>,
    private val speech: State<SpeechState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy list's count must match this list.
        val item = items[index]
        // Reading State.value during composition makes this entry recompose when speech state
        // changes.
        val speechState = speech.value
        // Keyed on every input it uses, so a new action is built only when one of them changes,
        // not on every recomposition.
        val readAction = remember(station, item, reading, draft) {
            ResumeThreadAction(
                station = station,
                turn = item,
                reading = reading,
                draft = draft,
            )
        }
        // Depends only on page, so it survives item changes.
        val pageAction = remember(page) { OpenSettingsAction(page) }

        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TurnCard(item, station, speechState, readAction, pageAction)
        }
    }
}
