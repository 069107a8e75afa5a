/*
 * Applies a change to saved state and fits it to the size limit, persisting it before replacing
 * the in-memory copy, so a failed save leaves memory unchanged.
 */
package com.norveren.gadgetwatch

internal class ChangeSavedAction(private val `$owner`: Station, private val change: (Saved) -> Saved) {
  public suspend operator fun invoke() {
    val next: Saved = SavedSizeLimit.fit(change(`$owner`.saved))
    `$owner`.store.save(next)
    `$owner`.saved = next
    `$owner`.refresh()
  }
}
