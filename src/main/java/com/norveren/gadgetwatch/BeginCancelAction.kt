/*
 * Cancels the current request only when no newer generation has started since this action was
 * created.
 */
package com.norveren.gadgetwatch

internal class BeginCancelAction(private val token: Long, private val station: Station) {
  public suspend operator fun invoke() {
    if (token == station.generation) {
      station.cancelNow("Request stopped. Ask again when ready.")
    }
  }
}
