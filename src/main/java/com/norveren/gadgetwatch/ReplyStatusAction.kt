/*
 * Unless a newer generation has started, puts the detail in UI state and sends it to the watch,
 * truncated to 155 UTF-8 bytes.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.flow.update

internal class ReplyStatusAction(
  private val `$token`: Long,
  private val `$owner`: Station,
  private val watch: String,
  private val rid: Int,
) {
  public suspend operator fun invoke(detail: String) {
    if (`$token` == `$owner`.generation) {
      `$owner`.mutable.update { it.copy(status = detail) }
      `$owner`.status(watch, rid, Providers.truncateUtf8(detail, 155))
    }
  }
}
