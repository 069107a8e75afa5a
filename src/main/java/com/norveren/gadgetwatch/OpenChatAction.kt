/*
 * Click handler that records which turn is being read, then switches the page state to the chat
 * view.
 */
package com.norveren.gadgetwatch

import androidx.compose.runtime.MutableState

internal class OpenChatAction(
    private val turn: Turn,
    private val reading: MutableState<String?>,
    private val page: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reading.value = turn.id
        page.value = "chat"
    }
}
