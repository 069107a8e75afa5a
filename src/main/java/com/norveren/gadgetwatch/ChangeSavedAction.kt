/*
 * Applies a change to saved state and fits it to the size limit, persisting it before replacing
 * the in-memory copy, so a failed save leaves memory unchanged.
 */
package com.norveren.gadgetwatch

internal class ChangeSavedAction(private val station: Station, private val change: (Saved) -> Saved) {
  public suspend operator fun invoke() {
    val next: Saved = SavedSizeLimit.fit(change(station.saved))
    station.store.save(next)
    station.saved = next
    station.refresh()
  }
}
