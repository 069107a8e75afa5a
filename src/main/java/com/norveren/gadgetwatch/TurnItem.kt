/*
 * Draws one turn from a list as a full-width outlined card; clicking the card opens that turn on
 * the chat page.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TurnItem(
    items: List<Turn>,
    index: Int,
    reading: MutableState<String?>,
    page: MutableState<String>,
) {
    val turn = items[index]
    // Remembered against both states and the turn, so the handler is rebuilt only when one of them
    // changes, and a new turn never keeps an old click target.
    val openChat = remember(reading, turn, page) { OpenChatAction(turn, reading, page) }
    OutlinedCard(
        onClick = openChat,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    ) {
        ReplyContent(turn)
    }
}
