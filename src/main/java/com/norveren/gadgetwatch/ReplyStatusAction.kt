/*
 * Unless a newer generation has started, puts the detail in UI state and sends it to the watch,
 * truncated to 155 UTF-8 bytes.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.flow.update

internal class ReplyStatusAction(
  private val token: Long,
  private val station: Station,
  private val watch: String,
  private val request: Int,
) {
  public suspend operator fun invoke(detail: String) {
    if (token == station.generation) {
      station.mutable.update { it.copy(status = detail) }
      station.status(watch, request, Providers.truncateUtf8(detail, 155))
    }
  }
}
