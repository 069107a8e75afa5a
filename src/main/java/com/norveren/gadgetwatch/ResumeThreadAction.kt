/*
 * Click handler that resumes the turn's thread on the station, closes the reading view and puts
 * that turn's question back into the draft.
 */
package com.norveren.gadgetwatch

import androidx.compose.runtime.MutableState

internal class ResumeThreadAction(
    private val station: Station,
    private val turn: Turn,
    private val reading: MutableState<String?>,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        station.resume(turn.thread)
        reading.value = null
        draft.value = turn.question
    }
}
