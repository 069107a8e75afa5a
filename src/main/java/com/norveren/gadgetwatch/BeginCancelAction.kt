/*
 * Cancels the current request only when no newer generation has started since this action was
 * created.
 */
package com.norveren.gadgetwatch

internal class BeginCancelAction(private val `$token`: Long, private val `$owner`: Station) {
  public suspend operator fun invoke() {
    if (`$token` == `$owner`.generation) {
      `$owner`.cancelNow("Request stopped. Ask again when ready.")
    }
  }
}
