/*
 * Key-event callback that turns Tab into focus movement through the FocusManager and returns true
 * for every event it handles.
 */
package com.norveren.gadgetwatch

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Tab and Shift+Tab move focus; Tab events are consumed on both key down and key up. */
internal class TabFocusHandler(
    private val focus: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Any key other than Tab returns false, which leaves it for other handlers.
        if (event.key != Key.Tab) return false
        if (event.type == KeyEventType.KeyDown) {
            focus.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
        }
        // Key up also returns true, so the Tab release is swallowed after key down has already
        // moved focus.
        return true
    }
}
