/*
 * Repeats the handshake with the configured watch, then sends a status packet if the active
 * request belongs to this host and watch; the packet says whether a tool approval is pending.
 */
package com.norveren.gadgetwatch

internal class AgentsStatusAction(private val `$owner`: Station) {
  public suspend operator fun invoke() {
    `$owner`.handshake(`$owner`.saved.config.watchId)
    val prefix: String = "${`$owner`.state.value.host}|${`$owner`.saved.config.watchId}|"
    // For example, prefix "h|w|" and wire "h|w|7" give rid 7; a wire for another host or watch, or
    // a non-numeric tail, gives null, and nothing is sent.
    val rid: Int? = `$owner`.active?.wire?.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)?.toIntOrNull()
    if (rid != null) {
      `$owner`.send(`$owner`.saved.config.watchId, `$owner`.packet(10001u to rid, 10009u to (if (`$owner`.state.value.toolApproval != null) "agent-wait" else "working"), 10004u to (if (`$owner`.state.value.toolApproval != null) "Tool approval needed. Up opens Approvals, or review on phone." else "Continuing request…")))
    }
  }
}
