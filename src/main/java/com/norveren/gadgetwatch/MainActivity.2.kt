/*
 * Stores the given text, nulls the second state, then calls the station's clearAgentStatus.
 */
package com.norveren.gadgetwatch

import androidx.compose.runtime.MutableState

private fun clearGadgetAgent(
    s: String,
    station: Station,
    state: MutableState<String>,
    state1: MutableState<String?>
) {
    state.value = s
    state1.value = null
    station.clearAgentStatus()
}
