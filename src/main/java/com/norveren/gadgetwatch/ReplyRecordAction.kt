/*
 * Attaches outdoor readings to the matching turn in saved state, but only while the generation
 * token is still current.
 */
package com.norveren.gadgetwatch

import com.norveren.publicdata.OutdoorReading
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class ReplyRecordAction(
  private val token: Long,
  private val station: Station,
  private val active: Turn,
) {
  public suspend operator fun invoke(readings: List<OutdoorReading>) {
    if (token == station.generation) {
      station.change { saved -> saved.copy(turns = saved.turns.map {
          if (it.id == active.id) {
            it.copy(outsideReadings = readings)
          }
          else it
        }) }
    }
    // Runs even when the token is stale, so a cancelled coroutine throws here instead of carrying
    // on.
    currentCoroutineContext().ensureActive()
  }
}
